package com.ixsavex.kos.commons.util.resource;

import java.io.InputStream;

/**
 * Loads resource via ClassLoader getResourceAsStream()
 */
public class ClassLoaderResourceLoader implements ResourceLoader {
    /** The ClassLoader used to load resource */
    private ClassLoader loader;

    /**
     * Constructor
     * @param loader The ClassLoader to use for loading resources
     */
    public ClassLoaderResourceLoader(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Constructor
     * @param classRef A class to get the ClassLoader from
     */
    public ClassLoaderResourceLoader(Class<?> classRef) {
        // Loading uses this class's loader, so resources are looked up on its classpath.
        this.loader = classRef.getClassLoader();
    }

    @Override
    public InputStream getResource(String name) {
        try {
            // A missing resource yields null, and any exception also maps to null per the
            // ResourceLoader contract.
            return this.loader.getResourceAsStream(name);
        } catch (Exception e) {
            // ignore
        }

        return null;
    }
}
