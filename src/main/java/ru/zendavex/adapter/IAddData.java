/*
 * Lets paging code hand an adapter the next page of items to append.
 */
package ru.zendavex.adapter;

import java.util.Collection;

/**
 * An adapter that can take one more page of items, appended after the ones it already shows.
 */
public interface IAddData<T> {
    void addData(Collection<? extends T> data);
}
