package ru.zendavex.manager;

/**
 * A manager that loads a list page by page.
 */
public interface ILoadingManager {
    /**
     * Whether there is another page to load.
     */
    boolean isNext();

    /**
     * Loads the next page and hands it to the callback; with no next page the callback gets
     * onFinish(null).
     */
    void nextPage(IManagerUsersCallback callback);
}
