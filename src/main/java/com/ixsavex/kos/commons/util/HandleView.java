package com.ixsavex.kos.commons.util;

/**
 * Marker interface to indicate JSON handle view.
 */
public interface HandleView {
}
