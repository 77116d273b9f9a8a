package com.ixsavex.kos.commons.util;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

/**
 * Generic implementation for a list of listeners to facilitate
 * the task of firing event notifications and catching
 * exceptions during those notifications.
 *
 * @param <T> The listener class type
 */
@Slf4j
public class ListenerList<T> extends AutowiredList<T> {

    public ListenerList() {
        super();
    }

    public ListenerList(Collection<T> listeners) {
        addAll(listeners);
    }

    /**
     * Fire event to all in the list
     *
     * @param caller event caller
     */
    public void fireEvent(ListenerCaller<T> caller) {
        fireEvent(null, caller);
    }

    /**
     * Fire event to a type safe subset of the listener list
     *
     * @param clazz class type to use, can be null to fire to all
     * @param caller event caller
     * @param <S> Subclass of T
     */
    @SuppressWarnings("unchecked")
    public <S extends T>  void fireEvent(Class<S> clazz, ListenerCaller<S> caller) {
        for (T listener : this) {
            if (clazz != null && !clazz.isInstance(listener))
                continue;
            try {
                caller.call((S)listener);
            } catch (Exception ex) {
                log.error("Listener failed", ex);
            }
        }
    }
}
