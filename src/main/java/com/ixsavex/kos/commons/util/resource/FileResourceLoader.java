package com.ixsavex.kos.commons.util.resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Loads a file resource by treating the name as a fully qualifie file
 */
public class FileResourceLoader implements ResourceLoader {
    @Override
    public InputStream getResource(String name) {
        try {
            // The name is used as a path as given, so relative names resolve against the working
            // directory.
            return new BufferedInputStream(new FileInputStream(new File(name)));
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

}
