package com.ixsavex.kos.commons.util;

/**
 * The interface Attribute aware.
 */
public interface AttributeAware {

    /**
     * Sets an attribute
     *
     * @param key   the key
     * @param value the value
     */
    void setAttribute(Object key, Object value);

    /**
     * Gets an attribute
     *
     * @param key the key
     * @return an optional value
     */
    Object getAttribute(Object key);

    /**
     * Removes an attribute
     *
     * @param key the key
     * @return the value that was stored, or null
     */
    Object removeAttribute(Object key);
}
