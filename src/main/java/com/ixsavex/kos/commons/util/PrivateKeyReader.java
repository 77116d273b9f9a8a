/*
 * Loads an RSA private key from PKCS#8-encoded bytes taken from a file, a classpath resource or
 * any stream. The file and resource methods only open a stream and hand it to fromInputStream,
 * which reads, decodes and always closes it.
 */
package com.ixsavex.kos.commons.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class PrivateKeyReader {

    public PrivateKey fromFile(File keyFile) throws IOException {
        if (!keyFile.exists()) {
            throw new IOException("Key file not found: " + keyFile);
        }

        return fromInputStream(new BufferedInputStream(new FileInputStream(keyFile)));
    }

    public PrivateKey fromResource(String resource) throws IOException {
        return fromInputStream(getClass().getClassLoader().getResourceAsStream(resource));
    }

    public PrivateKey fromInputStream(InputStream is) throws IOException {
        try {

            // A missing resource yields a null stream. The IOException thrown here is caught below
            // and rewrapped, so callers see the generic load failure with this one as its cause.
            if (is == null) {
                throw new IOException("Failed to load private key because input stream is null");
            }

            byte[] keyBytes = StreamUtil.readBytes(is, 4096);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePrivate(spec);
        } catch (Exception ex) {
            throw new IOException("Failed to load private key", ex);
        } finally {
            // Runs on success and failure alike; StreamUtil.close ignores null, so the null-stream
            // path is covered too.
            StreamUtil.close(is);
        }
    }
}
