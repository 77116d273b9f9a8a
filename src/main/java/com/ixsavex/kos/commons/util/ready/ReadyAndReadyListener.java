package com.ixsavex.kos.commons.util.ready;

/**
 * Combines single Ready and ReadyListener into a common interface with
 * a default implementation for onDependenciesReady() that sets this
 * bean to ready when all dependencies are ready, and optionally
 * overriding onBeanReady() to do more checking.
 */
public interface ReadyAndReadyListener extends Ready, ReadyListener {
    /**
     * Implemetation of the ReadyListener onDependenciesReady() implementation.
     * This implementation simply calls onBeanReady() to determine if this bean
     * is ready, and if onBeanReady() returns true, then this bean will be marked
     * ready.  If onBeanReady() returns false, it is assumed that onBeanReady will
     * react to whatever data needs to become ready and subsequently set this bean
     * to ready when the data is ready.
     * If onBeanReady() is not implemented or doesn't do anything, it will allways
     * return true and this bean will be set to ready when this ReadyListener.onDependenciesReady()
     * is called.
     */
    default void onDependenciesReady() {
        // If onBeanReady returns false, marking ready is left to the implementer once its data is
        // ready.
        if (onBeanReady()) {
            // This uses the Ready default, which delegates to this bean's ReadyIndicator.
            setReady();
        }
    }

    /**
     * Called when this bean is about to be marked ready.
     * This method can determine if additional data needs to be set up, and can
     * return false.  If it returns false, then this bean will not be marked ready
     * until ready is explicitly called when data becomes ready.
     * This implementation always returns true.
     * @return true if this bean can be marked as ready, false otherwise
     */
    default boolean onBeanReady() { return true; }
}
