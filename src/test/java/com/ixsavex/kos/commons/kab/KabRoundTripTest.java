/*
 * Round-trip tests for KAB files signed with the root test keyset. One helper writes a KAB holding
 * a plain file, an encrypted file and an empty directory. The tests read that file back through
 * KabFile: header fields, entry order, the parent tree, encrypted reads before and after a
 * decryption key is set, and the signature. Other tests check the resource lookup order across
 * loaders and that cert paths are checked against the test trust anchor. The last two check the
 * create time for a fixed identifier and that one changed bit fails.
 */
package com.ixsavex.kos.commons.kab;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.TestKeys;
import com.ixsavex.kos.commons.util.CertPathReader;
import com.ixsavex.kos.commons.util.Mode;
import com.ixsavex.kos.commons.util.keys.KeySet;
import com.ixsavex.kos.commons.util.misc.CertUtil;
import com.ixsavex.kos.commons.util.resource.ClassLoaderResourceLoader;
import com.ixsavex.kos.commons.util.resource.DirResourceLoader;
import com.ixsavex.kos.commons.util.resource.FileResourceLoader;
import com.ixsavex.kos.commons.util.resource.ResourceLoaderList;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KabRoundTripTest {
    @TempDir
    File dir;

    private final KeySet keySet = TestKeys.root();

    /**
     * Always writes dir/app.kab, so each test calls this once and gets a fresh file from its own
     * temp directory.
     */
    private File write(String identifier) throws Exception {
        File file = new File(dir, "app.kab");
        // The keyset's own private key is passed as setPrivateKey; encrypted entries then open
        // with that keyset's leaf public key, as at the decryption step below.
        try (KabOutputStream kos = new KabOutputStreamBuilder().setOutputFile(file).setIdentifier(identifier)
                .setType(KabType.APP).setTag("t").setName("demo").setVersion("1.2.3")
                .setKeySet(keySet).setPrivateKey(keySet.getPrivateKey()).build()) {
            kos.addFile("plain.txt");
            kos.write("hello".getBytes(StandardCharsets.UTF_8));
            // The true argument marks this entry as encrypted; the other two entries are stored as
            // written.
            kos.addFile("dir/secret.txt", true);
            kos.write("top secret".getBytes(StandardCharsets.UTF_8));
            kos.addDir("empty");
        }
        return file;
    }

    private static String read(InputStream is) throws Exception {
        try (is) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void writtenKabReadsBackWithDecryptionAndValidSignature() throws Exception {
        KabFile kab = new KabFile(write("id-1"));
        kab.verify();
        assertEquals("id-1", kab.getIdentifier());
        assertEquals(KabType.APP, kab.getType());
        assertEquals("t", kab.getTag());
        assertEquals("demo", kab.getName());
        assertEquals("1.2.3", kab.getVersion());
        assertEquals("acme", kab.getVendorAuthority());
        // The create time must lie within 60 seconds of the current clock.
        assertTrue(Math.abs(System.currentTimeMillis() - kab.getCreateTime()) < 60_000);
        assertTrue(kab.hasEncrypted());
        assertNotNull(kab.getKeyEntry());
        // "dir" is expected although the helper never adds it itself. The key entry is left out of
        // getEntries, so only these four paths appear, ordered by offset and then path.
        assertEquals(List.of("plain.txt", "dir", "dir/secret.txt", "empty"),
                kab.getEntries().stream().map(KabEntry::getPath).toList());
        assertSame(kab.getEntry("dir"), kab.getEntry("dir/secret.txt").getParent());
        assertTrue(kab.getEntry("empty").isDir());

        assertEquals("hello", read(kab.getInputStream("plain.txt")));
        // Before a decryption key is set, the encrypted entry reads as its stored bytes, not the
        // plaintext.
        assertNotEquals("top secret", read(kab.getInputStream("dir/secret.txt")));
        kab.setDecryptionKey(TestKeys.publicKey(keySet));
        // After setDecryptionKey, reading through the entry's own getInputStream yields the
        // plaintext.
        assertEquals("top secret", read(kab.getEntry("dir/secret.txt").getInputStream()));
        assertNull(kab.getInputStream("missing"));
    }

    @Test
    void resourcesComeFromTheFirstLoaderThatHasThem() throws Exception {
        KabFile kab = new KabFile(write(null));
        File plain = new File(dir, "plain.txt");
        java.nio.file.Files.writeString(plain.toPath(), "from dir");
        ResourceLoaderList loaders = new ResourceLoaderList();
        // Loaders are asked in list order, so the KAB answers "plain.txt" before the file written
        // into dir can.
        loaders.addToEnd(new com.ixsavex.kos.commons.kab.util.KabResourceLoader(kab));
        loaders.addToEnd(new ClassLoaderResourceLoader(getClass()));
        loaders.addToEnd(new FileResourceLoader());
        assertEquals("hello", read(loaders.getResource("plain.txt")));
        assertNotNull(loaders.getResource("testCert.der"));
        // Only FileResourceLoader resolves this full file path, which is why lookup falls through
        // to the last loader here.
        assertEquals("from dir", read(loaders.getResource(plain.getPath())));
        assertNull(loaders.getResource("missing"));
        // Moving a directory loader to the front makes it answer "plain.txt" first, shadowing the
        // KAB's copy.
        loaders.addToFront(new DirResourceLoader(dir));
        assertEquals("from dir", read(loaders.getResource("plain.txt")));
        assertEquals("hello", read(new KabResourceLoader(kab).getResource("plain.txt")));
    }

    @Test
    void certPathsAreCheckedAgainstTheTrustAnchor() throws Exception {
        KeySet mfg = TestKeys.mfg();
        // the leaf alone, without the root that signed it, still chains to the trust anchor
        CertPath leafOnly = CertificateFactory.getInstance("X.509").generateCertPath(List.of(mfg.getCertPath().getCertificates().get(0)));
        CertUtil.verify(leafOnly);
        assertEquals(Mode.TEST, CertUtil.getMode(leafOnly));
        assertEquals("acme.mfg", CertUtil.getDisplayAuthority(leafOnly));
        // a self-signed certificate that the anchor didn't sign does not
        CertPath other = new CertPathReader().fromResource("otherCert.der");
        assertThrows(java.io.IOException.class, () -> CertUtil.verify(other));
    }

    @Test
    void reproducibleIdentifierGivesZeroTime() throws Exception {
        // The test expects an identifier of "__fixed" to store a create time of 0 instead of the
        // write time.
        assertEquals(0, new KabFile(write("__fixed")).getCreateTime());
    }

    @Test
    void changedByteFailsSignature() throws Exception {
        File file = write(null);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // XOR with 1 flips exactly one bit of the middle byte. The byte is read first so that
            // only that bit differs.
            raf.seek(raf.length() / 2);
            int b = raf.read();
            raf.seek(raf.length() / 2);
            raf.write(b ^ 1);
        }
        // The lambda covers both the constructor and verifySignature. The test passes whether the
        // flipped bit breaks header parsing or only the signature check.
        assertThrows(java.io.IOException.class, () -> new KabFile(file).verifySignature());
    }
}
