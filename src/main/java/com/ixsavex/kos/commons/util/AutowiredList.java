package com.ixsavex.kos.commons.util;

import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A {@link CopyOnWriteArrayList} that allows a client to be notified of add and remove
 *
 * @param <T> the type parameter
 */
public class AutowiredList<T> extends CopyOnWriteArrayList<T> {

    /**
     * On add.
     */
    @Getter
    @Setter
    private ChangeListener<T> onAdd;

    /**
     * On remove.
     */
    @Getter
    @Setter
    private ChangeListener<T> onRemove;

    /**
     * Tests if the provided instance is in the list.
     * This differs from contains in that it uses '==' rather than '.equals' for the test
     *
     * @param obj the obj
     * @return true if the list contains the instance
     */
    public boolean containsExact(final Object obj) {
        for (T val : this) {
            if (val == obj) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean add(final T t) {
        // Only single-element add and remove notify the listeners. Bulk operations, set and clear
        // inherited from CopyOnWriteArrayList notify no one.
        boolean res = super.add(t);
        if (res) {
            if (onAdd != null) {
                onAdd.onChange(t);
            }
        }
        return res;
    }

    @Override
    public boolean remove(final Object o) {
        boolean res = super.remove(o);
        if (res) {
            if (onRemove != null) {
                // The listener receives the argument passed in, which may be an equal but
                // different instance from the element removed. The cast is unchecked.
                onRemove.onChange((T) o);
            }
        }
        return res;
    }


    /**
     * The interface Change listener.
     *
     * @param <S> the type parameter
     */
    public interface ChangeListener<S> {
        /**
         * Update the client, with the element that was add or removed
         *
         * @param item the item
         */
        public void onChange(S item);
    }
}
