package com.ixsavex.kos.commons.util;

/**
 * The interface Abortable.
 */
public interface Abortable {
    /**
     * Abort the current operation
     *
     * @param message the message
     */
    void abort(String message);
}
