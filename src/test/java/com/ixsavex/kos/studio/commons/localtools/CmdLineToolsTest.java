/*
 * Runs the KAB command-line tools (create, view, verify, extract and keyset build) each in a child
 * JVM. It checks their exit codes, merged console output and the files they produce. Before each
 * test, signIn sets up the signed-in state in a fresh home folder and writes the root private key
 * and public key into the work folder. run points the child's user.home at that home, so the tools
 * see the sign-in. createKab builds the shared sample archive used by several tests. The last test
 * calls console input in this JVM.
 */
package com.ixsavex.kos.studio.commons.localtools;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.TestKeys;
import com.ixsavex.kos.commons.kab.KabEntry;
import com.ixsavex.kos.commons.kab.KabFile;
import com.ixsavex.kos.commons.kab.keys.KabKeySet;
import com.ixsavex.kos.commons.kab.keys.KeySetPackager;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each tool's main in its own JVM, as a user starts it, with a home folder where the
 * organization acme is signed in.
 */
class CmdLineToolsTest {
    /**
     * Handed to every child as user.home, so its sign-in state is the one the tools read.
     */
    @TempDir
    File home;
    @TempDir
    File work;

    /**
     * Root keyset whose cert path is expected as the signer whenever no other keyset is chosen.
     */
    private final KeySet keySet = TestKeys.root();
    private File keyFile;
    private File publicKeyFile;

    /**
     * Exit code of the child, and its stdout and stderr merged into one string.
     */
    record Result(int rc, String out) {
    }

    private Result run(File cwd, Class<?> main, String... args) throws Exception {
        // Uses the same java binary and class path as the test JVM, so the child loads the classes
        // under test.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        // Merging stderr lets usage and failure messages be asserted on out. The output is read to
        // its end before waitFor, so a full pipe cannot block the child.
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), out);
    }

    @BeforeEach
    void signIn() throws Exception {
        TestKeys.signIn(home);
        keyFile = new File(work, "key.der");
        // Encoded private key, passed to create with -p; the archives it creates hold encrypted
        // entries.
        Files.write(keyFile.toPath(), keySet.getPrivateKey().getEncoded());
        publicKeyFile = new File(work, "pub.der");
        Files.write(publicKeyFile.toPath(), TestKeys.publicKey(keySet).getEncoded());
    }

    /**
     * A directory with a file, a subdirectory and a .perm rule, encrypted, signed with the default
     * keyset.
     */
    private File createKab() throws Exception {
        File src = new File(work, "src");
        src.mkdirs();
        Files.writeString(new File(src, "run.sh").toPath(), "#!/bin/sh");
        // Sets mode 750, user app and group users for run.sh; view prints this as "750:app:users".
        Files.writeString(new File(src, ".perm").toPath(), "750:app:users:run.sh\n");
        new File(src, "lib").mkdirs();
        // The test expects lib as a directory entry without this file.
        Files.writeString(new File(src, "lib/skipped.txt").toPath(), "not copied");
        File kab = new File(work, "app.kab");
        // No keyset option is given, so the signer must come from the signed-in organization.
        Result r = run(work, KabCreateCmdLine.class, "-o", kab.getPath(), "-t", "kos.app", "-n", "demo",
                "-d", src.getPath(), "-p", keyFile.getPath());
        assertEquals(0, r.rc(), r.out());
        return kab;
    }

    @Test
    void createUsesTheSignedInOrganizationsKeyset() throws Exception {
        KabFile kab = new KabFile(createKab());
        kab.verify();
        assertEquals(keySet.getCertPath(), kab.getCertPath());
        KabEntry run = kab.getEntry("run.sh");
        // Octal literal 0750 matches the "750" in the .perm rule.
        assertEquals(0750, run.getPermissions());
        assertEquals("app", run.getUser());
        assertTrue(run.isEncrypted());
        assertTrue(kab.getEntry("lib").isDir());
        assertNull(kab.getEntry("lib/skipped.txt"));
    }

    @Test
    void createTakesPosixModesAndThePropFileKeysetWithDebugLogging() throws Exception {
        KeySet mfg = TestKeys.mfg();
        File mfgKeySet = new File(work, "mfg.keyset");
        // The mfg key and cert are packed into a keyset file that the root keyset signs.
        KeySetPackager.pack(mfg.getPrivateKey(), mfg.getCertPath(), mfgKeySet, keySet);
        File props = new File(work, "tools.properties");
        // Backslashes become forward slashes because java.util.Properties reads a backslash as an
        // escape.
        Files.writeString(props.toPath(), "keyset=" + mfgKeySet.getPath().replace('\\', '/') + "\n");
        File src = new File(work, "posix");
        src.mkdirs();
        File tool = new File(src, "tool.sh");
        Files.writeString(tool.toPath(), "#!/bin/sh");
        // rwxr-x--- is 0750. With no .perm file, the mode comes from the file system and the user
        // from the current user name. Setting POSIX permissions needs a file system that supports
        // them.
        Files.setPosixFilePermissions(tool.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-x---"));
        File kab = new File(work, "posix.kab");
        Result r = run(work, KabCreateCmdLine.class, "-o", kab.getPath(), "-t", "kos.app", "-d", src.getPath(),
                "--prop-file", props.getPath(), "--debug");
        assertEquals(0, r.rc(), r.out());
        assertTrue(r.out().contains("Creating KAB file with settings"), r.out());
        KabFile created = new KabFile(kab);
        // The signer is the keyset named in the property file, not the signed-in one.
        assertEquals(mfg.getCertPath(), created.getCertPath());
        assertEquals(0750, created.getEntry("tool.sh").getPermissions());
        assertEquals(System.getProperty("user.name"), created.getEntry("tool.sh").getUser());
    }

    @Test
    void viewPrintsHeaderAndEntries() throws Exception {
        Result r = run(work, KabViewCmdLine.class, "-f", createKab().getPath());
        assertEquals(0, r.rc(), r.out());
        assertTrue(r.out().contains(" Name       : demo"), r.out());
        assertTrue(r.out().contains(" Vendor auth: acme"), r.out());
        // (?s) lets .* span lines. The run.sh row must show 16 followed by an asterisk, then
        // mode:user:group.
        assertTrue(r.out().matches("(?s).*run\\.sh +16\\* +750:app:users.*"), r.out());
    }

    @Test
    void verifyPassesAValidKabAndFailsAChangedOne() throws Exception {
        File kab = createKab();
        Result ok = run(work, KabVerifyCmdLine.class, "-f", kab.getPath());
        assertEquals(0, ok.rc(), ok.out());
        assertTrue(ok.out().contains("is valid"), ok.out());

        byte[] bytes = Files.readAllBytes(kab.toPath());
        // Flips the lowest bit of byte 100 to change the content; the archive must be longer than
        // 100 bytes.
        bytes[100] ^= 1;
        Files.write(kab.toPath(), bytes);
        Result bad = run(work, KabVerifyCmdLine.class, "-f", kab.getPath());
        assertEquals(1, bad.rc(), bad.out());
        assertTrue(bad.out().contains("FAILED: kab-verify"), bad.out());
    }

    @Test
    void extractDecryptsIntoTheWorkingDirectory() throws Exception {
        File kab = createKab();
        File out = new File(work, "out");
        out.mkdirs();
        // The working directory is out, so files are extracted there. -u supplies the public key
        // that decrypts them.
        Result r = run(out, KabExtractCmdLine.class, "-f", kab.getPath(), "-u", publicKeyFile.getPath());
        assertEquals(0, r.rc(), r.out());
        assertEquals("#!/bin/sh", Files.readString(new File(out, "run.sh").toPath()));
    }

    @Test
    void keysetBuildsAKeysetSignedByTheDefaultKeyset() throws Exception {
        KeySet mfg = TestKeys.mfg();
        File mfgKey = new File(work, "mfg.der");
        Files.write(mfgKey.toPath(), mfg.getPrivateKey().getEncoded());
        // The chain comes from test resources; converting its URI to a File needs the resource to
        // lie on disk.
        File chain = new File(getClass().getResource("/mfgChain.der").toURI());
        File out = new File(work, "mfg.keyset");
        Result r = run(work, KeySetBuildCmdLine.class, "-o", out.getPath(), "-c", chain.getPath(), "-p", mfgKey.getPath());
        assertEquals(0, r.rc(), r.out());
        KabKeySet built = new KabKeySet(out);
        assertEquals(mfg.getCertPath(), built.getCertPath());
        // One output file is read both ways: its content's cert path is mfg, and its signature is
        // from the default root keyset.
        assertEquals(keySet.getCertPath(), new KabFile(out).getCertPath());
    }

    @Test
    void sharedPathsHelpMissingOptionsAndPropFile() throws Exception {
        // With no arguments, the tool prints usage and exits with 0.
        Result help = run(work, KabCreateCmdLine.class);
        assertEquals(0, help.rc(), help.out());
        assertTrue(help.out().contains("usage: kab-create"), help.out());

        Result missing = run(work, KeySetBuildCmdLine.class, "-o", "x.keyset");
        assertEquals(1, missing.rc());
        // The message names each missing option by short and long form.
        assertTrue(missing.out().contains("Missing required options: c/cert, p/private-key"), missing.out());

        Result prop = run(work, KabViewCmdLine.class, "-f", "x.kab", "--prop-file", "none.properties");
        assertEquals(1, prop.rc());
        assertTrue(prop.out().contains("Property file doesn't exist"), prop.out());
    }

    /** Console reads in a row each take the next line of piped input. */
    @Test
    void consoleReadsTakeOneLineEach() {
        // System.in is JVM-wide, so it is put back in finally for the tests that follow.
        InputStream savedIn = System.in;
        System.setIn(new ByteArrayInputStream("first\nsecond\n".getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals("first", BaseCmdLine.inputFromConsole());
            // This passes only if the first read left the second line unconsumed.
            assertEquals("second", BaseCmdLine.inputFromConsole());
        } finally {
            System.setIn(savedIn);
        }
    }
}
