package com.ixsavex.kos.commons.util;

/**
 * Interface used in conjunction with ListenerList
 * to fire an event to that list of listeners.
 *
 * @param <T> listener class type
 */
@FunctionalInterface
public interface ListenerCaller<T> {

    /**
     * Call the specific listener to handle the event
     *
     * @param listener The listener being called
     */
    void call(T listener);
}
