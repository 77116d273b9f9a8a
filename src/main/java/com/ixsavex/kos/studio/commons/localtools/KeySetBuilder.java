/*
 * Packs a private key, its certificate path and a keyset into one output file. Each input is
 * loaded from a file named in Settings: the key through PrivateKeyReader, the certificate path
 * through CertPathReader and the keyset through KabKeySet. All three then go to
 * KeySetPackager.pack along with the output file.
 */
package com.ixsavex.kos.studio.commons.localtools;

import com.ixsavex.kos.commons.kab.keys.KabKeySet;
import com.ixsavex.kos.commons.kab.keys.KeySetPackager;
import com.ixsavex.kos.commons.util.CertPathReader;
import com.ixsavex.kos.commons.util.PrivateKeyReader;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
public class KeySetBuilder {

    private final Settings settings;

    public void build() throws IOException {
        // All four names are checked before any file is read, so a missing setting fails with its
        // own message before any input is opened.
        Objects.requireNonNull(settings.getOutFileName(), "The output filename must be specified");
        Objects.requireNonNull(settings.getPrivateKeyFileName(), "The private key filename must be specified");
        Objects.requireNonNull(settings.getCertificateFileName(), "The certificate filename must be specified");
        Objects.requireNonNull(settings.getKeySetFileName(), "The keyset filename must be specified");

        File privateKeyFile = new File(settings.getPrivateKeyFileName());
        PrivateKeyReader privateKeyReader = new PrivateKeyReader();
        PrivateKey privateKey = privateKeyReader.fromFile(privateKeyFile);

        File certFile = new File(settings.getCertificateFileName());
        CertPathReader certificateReader = new CertPathReader();
        CertPath certPath = certificateReader.fromFile(certFile);

        File keySetFile = new File(settings.getKeySetFileName());
        KeySet keySet = new KabKeySet(keySetFile);

        File outFile = new File(settings.getOutFileName());
        // This is reached only after the key, certificate path and keyset have all loaded; if any
        // read throws, pack is never called.
        KeySetPackager.pack(privateKey, certPath, outFile, keySet);
    }

    @Data
    public static class Settings {
        private String outFileName;
        private String certificateFileName;
        private String privateKeyFileName;
        private String keySetFileName;
    }
}
