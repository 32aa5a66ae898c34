/*
 * One page load reports either its loaded list, whose return value is the caller's count, or the
 * failed response.
 */
package ru.zendavex.manager;

import java.util.List;

import ru.zendavex.data.LPResponse;

/**
 * Result of one page load of a manager.
 */
public interface IManagerUsersCallback {
    /**
     * @param list the loaded items, or null when nothing was loaded
     * @return the number of items the caller now holds
     */
    int onFinish(List list);

    void onException(LPResponse response);
}
