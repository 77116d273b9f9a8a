package com.ixsavex.kos.commons.util.resource;

import java.io.InputStream;

/**
 * Defines how a resource can be optionally loaded if found.
 * The ResourceLoader can look for from different paths or sources
 * based on the type of ResourceLoader implementation.
 */
public interface ResourceLoader {
    /**
     * Get a reference to the named resource
     * @param name The resource name or path
     * @return The InputStream for reading or null if the resource is not found
     */
    public InputStream getResource(String name);
}
