package com.ixsavex.kos.commons.util;

/**
 * Marker interface to indicate that the implementing object provides data to an analytics engine
 *
 */
public interface AnalyticsView {
}
