package ru.zendavex.manager.sympathy;

import ru.zendavex.data.LPResponse;

/**
 * Result of a sympathy vote of SympathyManager.
 */
public interface IManagerSympathyCallback {
    /**
     * @param ownLike the vote the server now holds ("own_like")
     */
    void onFinish(String ownLike);

    /**
     * @param response the failed response; null when the request did not return one
     */
    void onException(LPResponse response);
}
