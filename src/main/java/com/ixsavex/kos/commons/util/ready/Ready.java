package com.ixsavex.kos.commons.util.ready;

/**
 * Interface defines ability to track ready status
 */
public interface Ready {
    /**
     * The ready indicator used by this object
     * @return The ready indicator
     */
    ReadyIndicator getReady();

    /**
     * Determine if the object represented by this ready is ready
     * @return true if ready, false if not
     */
    default public boolean isReady() { return getReady().isReady(); }

    /**
     * Set this ready to ready
     */
    default public void setReady() { getReady().setReady(); }
}
