package com.ixsavex.kos.commons.util.resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * ResourceLoader for a specific requested resource from a directory
 */
public class DirResourceLoader implements ResourceLoader {
    /** The path to the directory of files to load */
    private File dir;

    /**
     * Constructor
     * @param dir The path to the directory
     */
    public DirResourceLoader(File dir) {
        this.dir = dir;
    }

    @Override
    public InputStream getResource(String name) {
        try {
            // The name is resolved relative to dir; a missing or unreadable file returns null
            // instead of throwing.
            return new BufferedInputStream(new FileInputStream(new File(dir, name)));
        } catch (Exception e) {
            // ignore
        }

        return null;
    }
}
