package com.ixsavex.kos.commons.kab.util;

import com.ixsavex.kos.commons.kab.KabFile;
import com.ixsavex.kos.commons.util.resource.ResourceLoader;

import java.io.InputStream;

/**
 * An implementation of {@link com.ixsavex.kos.commons.util.resource.ResourceLoader} that wraps a {@link KabFile}
 * <p>
 * This implementation allows you to use the {@link com.ixsavex.kos.commons.util.resource.ResourceClassLoader}
 * with a ResourceLoader backed by a KAB
 */
public class KabResourceLoader implements ResourceLoader {

    /**
     * The wrapped KabFile
     */
    private KabFile kab;

    /**
     * Instantiates a new Kab resource loader.
     *
     * @param kab the kab
     */
    public KabResourceLoader(final KabFile kab) {
        this.kab = kab;
    }

    /**
     * Get the named resource from the KabFile
     *
     * @param name the name
     * @return the resource or null, null is returned if the resource doesn't exist
     */
    @Override
    public InputStream getResource(String name) {
        // Any exception from the KabFile, including a missing entry, is turned into a null return,
        // so callers cannot tell a missing resource from a read failure.
        try {
            return kab.getInputStream(name);
        } catch (Exception e) {
            return null;
        }
    }
}
