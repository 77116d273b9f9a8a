/*
 * Marks an object that exposes the Pause controlling it.
 */
package com.ixsavex.kos.commons.util;

public interface Pauseable {
    Pause getPause();
}
