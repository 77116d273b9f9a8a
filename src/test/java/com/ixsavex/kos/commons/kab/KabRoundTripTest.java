package com.ixsavex.kos.commons.kab;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.TestKeys;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KabRoundTripTest {
    @TempDir
    File dir;

    private final KeySet keySet = TestKeys.root();

    private File write(String identifier) throws Exception {
        File file = new File(dir, "app.kab");
        try (KabOutputStream kos = new KabOutputStreamBuilder().setOutputFile(file).setIdentifier(identifier)
                .setType(KabType.APP).setTag("t").setName("demo").setVersion("1.2.3")
                .setKeySet(keySet).setPrivateKey(keySet.getPrivateKey()).build()) {
            kos.addFile("plain.txt");
            kos.write("hello".getBytes(StandardCharsets.UTF_8));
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
        assertTrue(Math.abs(System.currentTimeMillis() - kab.getCreateTime()) < 60_000);
        assertTrue(kab.hasEncrypted());
        assertNotNull(kab.getKeyEntry());
        assertEquals(List.of("plain.txt", "dir", "dir/secret.txt", "empty"),
                kab.getEntries().stream().map(KabEntry::getPath).toList());
        assertSame(kab.getEntry("dir"), kab.getEntry("dir/secret.txt").getParent());
        assertTrue(kab.getEntry("empty").isDir());

        assertEquals("hello", read(kab.getInputStream("plain.txt")));
        assertNotEquals("top secret", read(kab.getInputStream("dir/secret.txt")));
        kab.setDecryptionKey(TestKeys.publicKey(keySet));
        assertEquals("top secret", read(kab.getEntry("dir/secret.txt").getInputStream()));
        assertNull(kab.getInputStream("missing"));
    }

    @Test
    void reproducibleIdentifierGivesZeroTime() throws Exception {
        assertEquals(0, new KabFile(write("__fixed")).getCreateTime());
    }

    @Test
    void changedByteFailsSignature() throws Exception {
        File file = write(null);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(raf.length() / 2);
            int b = raf.read();
            raf.seek(raf.length() / 2);
            raf.write(b ^ 1);
        }
        assertThrows(java.io.IOException.class, () -> new KabFile(file).verifySignature());
    }
}
