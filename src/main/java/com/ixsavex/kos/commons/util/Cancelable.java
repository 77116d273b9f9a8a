/*
 * Declares a single cancel operation that receives a caller label string.
 */
package com.ixsavex.kos.commons.util;

public interface Cancelable {
    void cancel(String caller);
}
