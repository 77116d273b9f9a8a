package com.ixsavex.kos.commons.util.resource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads resources from a list of ResourceLoader instances.
 * The ResourceLoaders are tried in order until success.
 */
public class ResourceLoaderList implements ResourceLoader {
    /** The list of loaders to try */
    private List<ResourceLoader> loaders = new ArrayList<>();

    /**
     * Add a ResourceLoader to the end of the list
     * @param loader The ResourceLoader to add to the list of resource loaders
     */
    public void addToEnd(ResourceLoader loader) {
        this.loaders.add(loader);
    }

    /**
     * Add a ResourceLoader to the front of the list
     * @param loader The ResourceLoader to add to the list of resource loaders
     */
    public void addToFront(ResourceLoader loader) {
        // Inserting at index 0 shifts the existing loaders back, giving this loader first look.
        this.loaders.add(0, loader);
    }

    @Override
    public InputStream getResource(String name) {
        for (ResourceLoader loader : this.loaders) {
            try {
                InputStream is = null;
                // The first loader returning non-null wins, so order sets precedence and
                // addToFront overrides earlier loaders.
                if ((is = loader.getResource(name)) != null) {
                    return is;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return null;
    }
}
