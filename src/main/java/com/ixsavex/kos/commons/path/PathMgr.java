package com.ixsavex.kos.commons.path;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * A class for managing paths associated with KOS.
 * Paths are identified by name. No duplicate names are allowed
 */
@Slf4j
public class PathMgr {

    /**
     * The root of all related paths
     */
    public final static String ROOT = "root";

    /**
     * The collection of named paths
     */
    private final Map<String, NamedPath> namedPaths;

    /**
     * The overrides
     */
    private final NamedPathOverrides overrides;

    /**
     * The default user directory
     */
    private final File userDir;

    /**
     * Log additions
     */
    private boolean enableLogging;

    /**
     * Instantiates a new Path mgr.
     *
     * @param rootPath  the root path
     * @param overrides the overrides
     */
    public PathMgr(final String rootPath, final NamedPathOverrides overrides) {
        this.overrides = overrides;
        namedPaths = new ConcurrentHashMap<>();
        // The root is registered through the normal add path, so an override named "root" replaces
        // rootPath. overrides must be assigned first.
        addPath(ROOT, (NamedPath) null, rootPath);
        userDir = new File(System.getProperty("user.home"));
    }

    /**
     * Enable logging.
     */
    public void enableLogging() {
        this.enableLogging = true;
    }

    /**
     * Add path named path.
     *
     * @param name the name
     * @param base the base
     * @param path the path
     * @return the named path
     */
    public NamedPath addPath(final String name, final NamedPath base, final String path) {
        // containsKey followed by put is not atomic, so two concurrent adds of the same name can
        // both pass this check.
        if (namedPaths.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate path name: " + name);
        }

        NamedPath namedPath;
        String overridePath = overrides != null ? overrides.getOverride(name) : null;
        // An override ignores the base entirely and is used as an absolute path. Paths derived
        // from an overridden base still follow the override through the base's file.
        if (overridePath != null) {
            namedPath = new NamedPath(name, overridePath, null);
            // enableLogging is only read here, so paths added before enableLogging was called,
            // including root, are never logged.
            if (enableLogging) {
                log.info("Override named path: {}", namedPath);
            }
        } else {
            namedPath = new NamedPath(name, path, base);
            if (enableLogging) {
                log.info("Added named path: {}", namedPath);
            }
        }

        namedPaths.put(name, namedPath);
        return namedPath;
    }

    public NamedPath addPath(final Enum<?> name, final NamedPath base, final String path) {
        return addPath(name.name(), base, path);
    }

    /**
     * Add path named path.
     *
     * @param name     the name
     * @param baseName the base name
     * @param path     the path
     * @return the named path
     */
    public NamedPath addPath(final String name, final String baseName, final String path) {
        // A null baseName is allowed and means no base, so the path is used as given. A non-null
        // name that is not registered is an error.
        NamedPath base = baseName != null ? namedPaths.get(baseName) : null;
        if (baseName != null && base == null) {
            throw new IllegalArgumentException("Base path doesn't exist: " + baseName);
        }
        return addPath(name, base, path);
    }

    public NamedPath addPath(final Enum<?> name, final String baseName, final String path) {
        return addPath(name.name(), baseName, path);
    }

    public NamedPath addPath(final Enum<?> name, final Enum<?> baseName, final String path) {
        // Unlike the String overload, a null baseName enum throws a NullPointerException here.
        return addPath(name.name(), baseName.name(), path);
    }

    /**
     * Gets path.
     *
     * @param name the name
     * @return the path
     */
    public NamedPath getPath(final String name) {
        // Returns null for an unknown name, whereas getFile throws an IllegalArgumentException.
        return namedPaths.get(name);
    }

    public NamedPath getPath(final Enum<?> name) {
        return getPath(name.name());
    }

    /**
     * Gets file.
     *
     * @param name the name
     * @return the file
     */
    public File getFile(final String name) {
        NamedPath namedPath = namedPaths.get(name);
        if (namedPath == null) {
            throw new IllegalArgumentException("Unknown path name: " + name);
        }
        return namedPath.getFile();
    }

    /**
     * Gets file.
     *
     * @param name the name
     * @return the file
     */
    public File getFile(final Enum<?> name) {
        return getFile(name.name());
    }


    /**
     * Gets file.
     *
     * @param name the name
     * @param path the path
     * @return the file
     */
    public File getFile(final String name, final String path) {
        NamedPath namedPath = namedPaths.get(name);
        if (namedPath == null) {
            throw new IllegalArgumentException("Unknown path name: " + name);
        }
        return namedPath.getFile(path);
    }

    /**
     * Gets file.
     *
     * @param name the name
     * @param path the path
     * @return the file
     */
    public File getFile(final Enum<?> name, final String path) {
        return getFile(name.name(), path);
    }

    /**
     * Make a path, if it doesn't exist
     *
     * @param name the name
     */
    public void mkdirs(final String name) {
        File dir = getFile(name);
        if (!dir.exists()) {
            // The result of mkdirs is ignored, so a failure to create the directory is not
            // reported.
            dir.mkdirs();
        }
    }

    /**
     * Make a path, if it doesn't exist
     *
     * @param name the name
     */
    public void mkdirs(final Enum<?> name) {
        mkdirs(name.name());
    }

    /**
     * Mk dirs.
     *
     * @param name the name
     * @param path the path
     */
    public void mkdirs(final String name, final String path) {
        File dir = getFile(name, path);

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Mk dirs.
     *
     * @param name the name
     * @param path the path
     */
    public void mkdirs(final Enum<?> name, final String path) {
        mkdirs(name.name(), path);
    }


    /**
     * Gets a sub path for the current users `home` path.
     *
     * @param path the path
     * @return the user path
     */
    public File getUserFile(final String path) {
        return new File(userDir, path);
    }


    /**
     * Gets named paths.
     *
     * @return the named paths
     */
    public Collection<NamedPath> getNamedPaths() {
        // This is a live view of the concurrent map, so later additions become visible to a caller
        // holding it.
        return namedPaths.values();
    }
}
