package com.ixsavex.kos.commons;

import com.ixsavex.kos.commons.kab.keys.KeySetPackager;
import com.ixsavex.kos.commons.util.CertPathReader;
import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.PrivateKeyReader;
import com.ixsavex.kos.commons.util.keys.KeySet;
import com.ixsavex.kos.commons.util.keys.SimpleKeySet;
import com.ixsavex.kos.commons.util.misc.CertUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.PublicKey;

/**
 * The test keys under src/test/resources (see make-test-keys.sh): the root CN=test.acme, which is
 * also the test trust anchor, and a leaf CN=test.acme.mfg signed by it.
 */
public final class TestKeys {
    private TestKeys() {
    }

    public static KeySet root() {
        return keySet("testKey.der", "testCert.der");
    }

    public static KeySet mfg() {
        return keySet("mfgKey.der", "mfgChain.der");
    }

    /**
     * Leaves in the home folder what signing in to organization o1 (authority acme) leaves:
     * kosStudio/org.json and the organization's dev.keyset, holding the root keys.
     */
    public static void signIn(File home) throws IOException {
        File orgDir = new File(home, "kosStudio/orgs/o1");
        orgDir.mkdirs();
        Files.writeString(new File(home, "kosStudio/org.json").toPath(), "{\"id\":\"o1\",\"authority\":\"acme\"}");
        KeySet root = root();
        KeySetPackager.pack(root.getPrivateKey(), root.getCertPath(), new File(orgDir, "dev.keyset"), root);
    }

    public static PublicKey publicKey(KeySet keySet) {
        return CertUtil.getLeafCert(keySet.getCertPath()).getPublicKey();
    }

    private static KeySet keySet(String key, String certs) {
        KosUtil.enableTestTrustAnchor();
        try {
            return new SimpleKeySet(new PrivateKeyReader().fromResource(key), new CertPathReader().fromResource(certs));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
