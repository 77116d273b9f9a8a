/*
 * Loads an X.509 certificate path from a file, a classpath resource or a stream. The file and
 * resource entry points both funnel into fromInputStream, which parses every certificate in the
 * stream, casts each one to X509Certificate and builds a CertPath in the order read. Any failure
 * is reported as an IOException, and the stream is handed to StreamUtil.close in every case.
 */
package com.ixsavex.kos.commons.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CertPathReader {

    public CertPathReader() {}

    public CertPath fromFile(File certFile) throws IOException {
        if (!certFile.exists())
            throw new IOException("Cert file not found: " + certFile);
        return fromInputStream(new BufferedInputStream(new FileInputStream(certFile)));
    }

    public CertPath fromResource(String resource) throws IOException {
        // A missing resource yields a null stream, which fromInputStream reports as an
        // IOException.
        return fromInputStream(getClass().getClassLoader().getResourceAsStream(resource));
    }

    public CertPath fromInputStream(InputStream is) throws IOException {
        try {
            // This exception is also caught below, so it surfaces wrapped inside "Failed to load
            // cert path" as its cause.
            if (is == null)
                throw new IOException("Failed to load cert path because input stream is null");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certChain = cf.generateCertificates(is);
            java.util.List<X509Certificate> certs = new ArrayList<>();
            for (Certificate cert : certChain)
                certs.add((X509Certificate)cert);
            return cf.generateCertPath(certs);
        } catch (Exception ex) {
            throw new IOException("Failed to load cert path", ex);
        } finally {
            StreamUtil.close(is);
        }
    }
}
