package com.ixsavex.kos.commons;

import com.ixsavex.kos.commons.util.CertPathReader;
import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.PrivateKeyReader;
import com.ixsavex.kos.commons.util.keys.KeySet;
import com.ixsavex.kos.commons.util.keys.SimpleKeySet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.PublicKey;
import java.util.List;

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

    public static PublicKey publicKey(KeySet keySet) {
        return keySet.getCertPath().getCertificates().get(0).getPublicKey();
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
