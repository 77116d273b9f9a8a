package com.ixsavex.kos.commons.path;

/**
 * Interface for specifying overrides to kos path names.
 */
public interface NamedPathOverrides {

    /**
     * Gets override.
     *
     * @param name the name
     * @return the override
     */
    String getOverride(String name);
}
