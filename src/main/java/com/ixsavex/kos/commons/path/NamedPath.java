package com.ixsavex.kos.commons.path;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsavex.kos.commons.util.misc.ToStringBuilder;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

/**
 * A path with an associated name
 */
@Slf4j
public class NamedPath {


    /**
     * The name
     */
    private String name;

    /**
     * The file
     */
    private File file;

    /**
     * Instantiates a new Named path.
     *
     * @param name the name
     * @param path the path
     * @param base the base
     */
    protected NamedPath(final String name, final String path, final NamedPath base) {
        this.name = name;
        // A base takes precedence over the path: the path is resolved relative to the base's file,
        // and a null path yields the base's file itself.
        if (base != null) {
            file = (path == null) ? base.getFile() : base.getFile(path);
        } else if (path != null) {
            file = new File(path);
        }

        // A relative file is only warned about, not rejected. file stays null when both base and
        // path are null, and then getPath throws.
        if (file != null && !file.isAbsolute()) {
            log.warn("Named file isn't absolute: {}", this);
        }
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets file.
     *
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * Gets path.
     *
     * @return the path
     */
    @JsonIgnore
    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * Gets path.
     *
     * @param path the path
     * @return the path
     */
    public String getPath(String path) {
        return getFile(path).getAbsolutePath();
    }

    /**
     * Gets file.
     *
     * @param path the path
     * @return the file
     */
    public File getFile(final String path) {
        // A null file here resolves the path against the current directory rather than failing.
        return new File(file, path);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("file", file)
                .toString();
    }

}
