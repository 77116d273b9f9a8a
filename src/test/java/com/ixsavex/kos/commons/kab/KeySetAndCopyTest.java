/*
 * Exercises signed key sets and KAB copying. A key set packed from the manufacturer test keys and
 * signed by the root keys is read back both as a KAB and as a key set, then used to sign a new
 * KAB. A zip holding a .perm file becomes an encrypted, root-signed KAB, which KabCopier re-signs
 * with the manufacturer keys while keeping entry metadata and encryption. The last test checks how
 * PermAccessProvider scopes rules to the folder of their .perm file and rejects malformed lines.
 */
package com.ixsavex.kos.commons.kab;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.TestKeys;
import com.ixsavex.kos.commons.kab.keys.KabKeySet;
import com.ixsavex.kos.commons.kab.keys.KeySetPackager;
import com.ixsavex.kos.commons.kab.provider.perm.PermAccessProvider;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeySetAndCopyTest {
    @TempDir
    File dir;

    @Test
    void packedKeySetReadsBackAndSigns() throws Exception {
        KeySet mfg = TestKeys.mfg();
        File keySetFile = new File(dir, "dev.keyset");
        // The key set file is signed with the root keys, so it carries the manufacturer private
        // key and cert path under the root's signature.
        KeySetPackager.pack(mfg.getPrivateKey(), mfg.getCertPath(), keySetFile, TestKeys.root());

        KabFile packed = new KabFile(keySetFile);
        assertEquals(KabType.KEYSET, packed.getType());
        // A packed key set reports no manufacturer authority of its own, unlike a KAB signed with
        // one.
        assertNull(packed.getMfgAuthority());

        KabKeySet keySet = new KabKeySet(keySetFile);
        assertEquals(mfg.getPrivateKey(), keySet.getPrivateKey());
        assertEquals(mfg.getCertPath(), keySet.getCertPath());

        File kab = new File(dir, "signed.kab");
        // No entries are written; closing the stream alone produces a signed archive, and signing
        // with the key set read from disk shows the unpacked key is usable.
        new KabOutputStream(kab, null, KabType.APP, null, null, null, keySet, null).close();
        KabFile signed = new KabFile(kab);
        signed.verify();
        assertEquals("mfg", signed.getMfgAuthority());
    }

    /** A zip with an encrypted file and a .perm file, re-signed with another keyset. */
    @Test
    void copierResignsAndKeepsEntriesPermissionsAndEncryption() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            // The "/" and "app/" directory entries come before the files, as a zip tool would
            // write them.
            zos.putNextEntry(new ZipEntry("/"));
            zos.putNextEntry(new ZipEntry("app/"));
            zos.putNextEntry(new ZipEntry("app/run.sh"));
            zos.write("#!/bin/sh".getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("app/data.txt"));
            zos.write("data".getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("app/.perm"));
            // One rule per line in the form mode:user:group:name, with the name relative to the
            // folder holding the .perm file.
            zos.write("755:root:wheel:run.sh\n".getBytes(StandardCharsets.UTF_8));
        }
        KeySet root = TestKeys.root();
        File original = new File(dir, "original.kab");
        ZipToKabCopier zipCopier = new ZipToKabCopier(new ByteArrayInputStream(zip.toByteArray()), new FileOutputStream(original))
                .setType(KabType.APP).setName("demo").setKeySet(root);
        // Entries are encrypted with the root private key, so reading them back later needs the
        // matching root public key.
        zipCopier.setEncryptionKey(root.getPrivateKey());
        zipCopier.copy();

        File copy = new File(dir, "copy.kab");
        new KabCopier(original, copy).setKeySet(TestKeys.mfg()).copy();

        KabFile kab = new KabFile(copy);
        kab.verify();
        assertEquals("mfg", kab.getMfgAuthority());
        assertEquals("demo", kab.getName());
        // The .perm file is turned into entry permissions rather than copied, so it is not among
        // the three entries.
        assertEquals(3, kab.getEntries().size());
        assertNull(kab.getEntry("app/.perm"));
        KabEntry run = kab.getEntry("app/run.sh");
        // The mode text 755 is read as octal, matching the Java octal literal 0755.
        assertEquals(0755, run.getPermissions());
        assertEquals("root", run.getUser());
        assertEquals("wheel", run.getGroup());
        // Entries with no rule keep zero permissions and no user.
        assertEquals(0, kab.getEntry("app/data.txt").getPermissions());
        assertNull(kab.getEntry("app/data.txt").getUser());
        assertTrue(run.isEncrypted());
        // Decryption uses the public half of the root key that encrypted the entry; re-signing
        // with the manufacturer keys left the encryption as it was.
        kab.setDecryptionKey(TestKeys.publicKey(root));
        assertEquals("#!/bin/sh", new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void permRulesAreRelativeToTheirFileAndBadLinesThrow() {
        PermAccessProvider provider = new PermAccessProvider();
        // The trailing blank line is accepted, so empty lines are skipped rather than rejected.
        provider.addPermFileContents("a/.perm", "640:u:g:x.txt\n\n");
        KabEntry named = new KabEntry("a/x.txt", 0, 0);
        KabEntry other = new KabEntry("x.txt", 0, 0);
        other.setPermissions((short)0755);
        provider.setAccess(named);
        // The rule names x.txt inside a/, so the top-level x.txt is left alone and keeps its
        // preset 0755 and null user.
        provider.setAccess(other);
        assertEquals(0640, named.getPermissions());
        assertEquals("u", named.getUser());
        assertEquals(0755, other.getPermissions());
        assertNull(other.getUser());

        // Three fields, with the group missing, throw.
        assertThrows(PermException.class, () -> provider.addPermFileContents(".perm", "755:root:run.sh"));
        // A mode that is not a number throws.
        assertThrows(PermException.class, () -> provider.addPermFileContents(".perm", "rwx:root:wheel:run.sh"));
    }
}
