/*
 * Tests KabtoolMojo against a MavenProject with artifact demo, version 1.0 and build directory
 * basedir/target, so each successful run is expected to write target/demo-1.0.kab. Parameters are
 * injected into the mojo's fields by reflection before execute(). The tests cover zip mode, copy
 * mode with directory, pattern and file rules, creation of a missing build directory, encryption
 * with a private key, skip, and failure messages. setUp points the JVM-wide user.home at a temp
 * home, where TestKeys.signIn provides the default keyset, and restoreHome puts the old value
 * back.
 */
package com.jaltevel.kos.maven;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.TestKeys;
import com.ixsavex.kos.commons.kab.KabEntry;
import com.ixsavex.kos.commons.kab.KabFile;
import com.ixsavex.kos.commons.kab.keys.KeySetPackager;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives KabtoolMojo as Maven does: parameters injected into its fields, then execute().
 */
class KabtoolMojoTest {
    @TempDir
    File home;
    @TempDir
    File basedir;

    /**
     * Read when the instance is built, before setUp changes the property, so restoreHome restores
     * the real value.
     */
    private final String savedHome = System.getProperty("user.home");
    private final KeySet keySet = TestKeys.root();
    private File target;

    @BeforeEach
    void setUp() {
        // The mojo runs in this JVM, so it sees the changed user.home.
        System.setProperty("user.home", home.getPath());
        target = new File(basedir, "target");
        target.mkdirs();
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    private KabtoolMojo mojo(Map<String, Object> params) throws Exception {
        MavenProject project = new MavenProject();
        project.setArtifactId("demo");
        project.setVersion("1.0");
        project.setFile(new File(basedir, "pom.xml"));
        project.getBuild().setDirectory(target.getPath());
        KabtoolMojo mojo = new KabtoolMojo();
        set(mojo, "project", project);
        // Each key must be a field declared on KabtoolMojo itself; getDeclaredField throws
        // NoSuchFieldException otherwise.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            set(mojo, param.getKey(), param.getValue());
        }
        return mojo;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void zipModeConvertsTheAssemblyZipWithTheDefaultKeyset() throws Exception {
        TestKeys.signIn(home);
        // No mode is set, and the test expects the mojo to read artifactId-version-assemblyId.zip,
        // here demo-1.0-app1.zip.
        Files.writeString(new File(basedir, "assembly.xml").toPath(),
                "<assembly><id>app1</id><formats><format>zip</format></formats></assembly>");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(target, "demo-1.0-app1.zip")))) {
            zos.putNextEntry(new ZipEntry("bin/run.sh"));
            zos.write("#!/bin/sh".getBytes());
            zos.putNextEntry(new ZipEntry(".perm"));
            // The .perm inside the zip gives bin/run.sh mode 755, which is asserted as 0755.
            zos.write("755:root:root:bin/run.sh".getBytes());
        }
        mojo(Map.of("type", "kos.app")).execute();

        KabFile kab = new KabFile(new File(target, "demo-1.0.kab"));
        kab.verify();
        assertEquals("demo", kab.getName());
        assertEquals("1.0", kab.getVersion());
        assertEquals(0755, kab.getEntry("bin/run.sh").getPermissions());
    }

    @Test
    void copyModeCopiesDirectoriesPatternsAndFilesWithPermissions() throws Exception {
        File keySetFile = new File(home, "my.keyset");
        // A keyset signed by itself, passed by file name, so this test needs no sign-in.
        KeySetPackager.pack(keySet.getPrivateKey(), keySet.getCertPath(), keySetFile, keySet);
        Files.createDirectories(basedir.toPath().resolve("web/js"));
        Files.writeString(basedir.toPath().resolve("web/index.html"), "<html/>");
        Files.writeString(basedir.toPath().resolve("web/js/a.js"), "a()");
        Files.writeString(basedir.toPath().resolve("web/js/b.txt"), "b");
        Files.writeString(basedir.toPath().resolve("tool.sh"), "#!/bin/sh");

        // Copying the whole web folder into static keeps its subtree, b.txt included.
        KabtoolMojo.Copy dir = new KabtoolMojo.Copy();
        dir.setDir("static");
        dir.setInclude("web");
        KabtoolMojo.Copy pattern = new KabtoolMojo.Copy();
        pattern.setDir("scripts");
        // Matches are placed under scripts without the web prefix. ** also matches zero folders,
        // so web/index.html is picked up and b.txt is not.
        pattern.getIncludes().add("web/**/*.js");
        pattern.getIncludes().add("web/**/index.html");
        KabtoolMojo.Copy file = new KabtoolMojo.Copy();
        // With no dir set, the file lands at the archive root as tool.sh.
        file.setInclude("tool.sh");
        mojo(Map.of("type", "kos.app", "mode", "copy", "keySetFileName", keySetFile.getPath(),
                "content", List.of(dir, pattern, file), "permissions", List.of("700:svc:svc:tool.sh"))).execute();

        KabFile kab = new KabFile(new File(target, "demo-1.0.kab"));
        kab.verify();
        assertEquals(List.of("scripts/index.html", "scripts/js/a.js", "static/index.html", "static/js/a.js", "static/js/b.txt", "tool.sh"),
                kab.getEntries().stream().filter(e -> !e.isDir()).map(KabEntry::getPath).sorted().toList());
        KabEntry tool = kab.getEntry("tool.sh");
        assertEquals(0700, tool.getPermissions());
        assertEquals("svc", tool.getUser());
    }

    @Test
    void copyModeMakesTheBuildDirectoryOfAPomProject() throws Exception {
        TestKeys.signIn(home);
        Files.writeString(basedir.toPath().resolve("app.txt"), "app");
        // Removes the empty build directory, so the mojo must create it; delete would fail on a
        // non-empty folder.
        assertTrue(target.delete());
        KabtoolMojo.Copy file = new KabtoolMojo.Copy();
        file.setInclude("app.txt");
        mojo(Map.of("type", "kos.app", "mode", "copy", "content", List.of(file))).execute();

        new KabFile(new File(target, "demo-1.0.kab")).verify();
    }

    @Test
    void copyModeWithAPrivateKeyEncryptsEveryFile() throws Exception {
        TestKeys.signIn(home);
        File keyFile = new File(home, "key.der");
        Files.write(keyFile.toPath(), keySet.getPrivateKey().getEncoded());
        Files.writeString(basedir.toPath().resolve("app.txt"), "app data");
        KabtoolMojo.Copy file = new KabtoolMojo.Copy();
        file.setInclude("app.txt");
        mojo(Map.of("type", "kos.app", "mode", "copy", "content", List.of(file),
                "privateKeyFileName", keyFile.getPath())).execute();

        KabFile kab = new KabFile(new File(target, "demo-1.0.kab"));
        assertTrue(kab.getEntry("app.txt").isEncrypted());
        // Entries encrypted with the private key are read back with the matching public key.
        kab.setDecryptionKey(TestKeys.publicKey(keySet));
        assertEquals("app data", new String(kab.getInputStream("app.txt").readAllBytes()));
    }

    @Test
    void skipBuildsNothing() throws Exception {
        // Skip with no type set: no failure, and target stays empty.
        mojo(Map.of("skip", true)).execute();
        assertEquals(0, target.list().length);
    }

    @Test
    void failuresNamedByTheMojo() throws Exception {
        MojoFailureException noType = assertThrows(MojoFailureException.class, () -> mojo(Map.of()).execute());
        assertEquals("You must specify the KAB file type", noType.getMessage());

        // With a type set but nothing signed in, the failure is the missing default keyset.
        MojoFailureException noKeySet = assertThrows(MojoFailureException.class,
                () -> mojo(Map.of("type", "kos.app")).execute());
        assertTrue(noKeySet.getMessage().startsWith("No default keySet file found"));

        // Signing in first means the invalid mode is the only fault left to report.
        TestKeys.signIn(home);
        MojoFailureException badMode = assertThrows(MojoFailureException.class,
                () -> mojo(Map.of("type", "kos.app", "mode", "tar")).execute());
        assertTrue(badMode.getMessage().startsWith("You must specify a valid mode"));
    }
}
