/*
 * Loads an RSA public key from X.509 SubjectPublicKeyInfo bytes taken from a file, a classpath
 * resource or a stream, funnelling all three through fromInputStream, which always closes the
 * stream.
 */
package com.ixsavex.kos.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PublicKeyReader {

    public PublicKey fromFile(File keyFile) throws IOException {

        if (!keyFile.exists()) {
            throw new IOException("Key file not found: " + keyFile);
        }

        return fromInputStream(new FileInputStream(keyFile));
    }

    public PublicKey fromResource(String resource) throws IOException {
        return fromInputStream(getClass().getClassLoader().getResourceAsStream(resource));
    }

    public PublicKey fromInputStream(InputStream is) throws IOException {

        try {

            if (is == null) {
                // A null stream, for example from a missing resource, raises a RuntimeException.
                // The catch below handles it like every other failure, so it reaches callers as an
                // IOException.
                throw new RuntimeException("Failed to load public key because input stream is null");
            }

            byte[] keyBytes = StreamUtil.readBytes(is, 4096);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePublic(spec);
        } catch (Exception ex) {
            throw new IOException("Failed to load public key", ex);
        } finally {
            // StreamUtil.close ignores null, so this is harmless on the null-stream path.
            StreamUtil.close(is);
        }
    }
}
