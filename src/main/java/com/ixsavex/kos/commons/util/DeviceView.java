package com.ixsavex.kos.commons.util;

/**
 * Marker interface to indicate JSON device view.
 */
public interface DeviceView {
}
