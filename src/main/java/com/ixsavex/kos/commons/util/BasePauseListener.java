package com.ixsavex.kos.commons.util;

/**
 * Marker interface for pause listeners
 */
public interface BasePauseListener {
}
