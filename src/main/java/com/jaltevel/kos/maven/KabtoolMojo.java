/*
 * Maven goal, bound to the package phase, that builds a KAB file either from an existing zip or by
 * copying configured content. execute runs the steps in a fixed order. Parameters go into a
 * KabFileCreator.Settings object, with the default keyset file as a fallback. Missing names,
 * versions and file names are then filled from the Maven project, and the KAB is built in the
 * chosen mode. Zip mode hands the settings to KabFileCreator; copy mode builds a keyset, an
 * optional private key and a permission provider for DirectoryToKabCopier.
 */
package com.jaltevel.kos.maven;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.ixsavex.kos.commons.kab.keys.KabKeySet;
import com.ixsavex.kos.commons.kab.provider.perm.PermAccessProvider;
import com.ixsavex.kos.commons.util.PrivateKeyReader;
import com.ixsavex.kos.commons.util.keys.KeySet;
import com.ixsavex.kos.studio.commons.localtools.CmdLineDefaults;
import com.ixsavex.kos.studio.commons.localtools.KabFileCreator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.SneakyThrows;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * threadSafe lets Maven run this goal in parallel builds; every piece of state is a field of this
 * instance.
 */
@Mojo(name = "kabtool", defaultPhase = LifecyclePhase.PACKAGE, threadSafe = true)
public class KabtoolMojo extends AbstractMojo {

    private static final String MODE_ZIP = "zip";
    private static final String MODE_COPY = "copy";

    /**
     * Collects the final options; gatherOptions and fillInMissingPieces write it, and buildKabFile
     * reads it.
     */
    private KabFileCreator.Settings settings = new KabFileCreator.Settings();

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    /**
     * This value becomes the KAB identifier in the settings.
     */
    @Parameter(property = "internalUseOnly")
    private String internalUseOnly;

    @Parameter(property = "appId")
    private String appId;

    @Parameter(property = "skip")
    private boolean skip;

    @Parameter(property = "name")
    private String name;

    @Parameter(property = "tag")
    private String tag;

    @Parameter(property = "type")
    private String type;

    @Parameter(property = "version")
    private String version;

    @Parameter(property = "keySetFileName")
    private String keySetFileName;

    @Parameter(property = "kabFileName")
    private String kabFileName;

    @Parameter(property = "zipFileName")
    private String zipFileName;

    @Parameter(property = "privateKeyFileName")
    private String privateKeyFileName;

    /**
     * Either "zip" or "copy", compared case-insensitively; when it is unset, gatherOptions picks
     * one from content.
     */
    @Parameter(property = "mode", required = false)
    private String mode;

    @Parameter(property = "permissions")
    private List<String> permissions;

    /**
     * Nested Copy elements from the plugin configuration; they are used only in copy mode.
     */
    @Parameter
    private List<Copy> content;

    /**
     * Set by grabCmdLineDefaults before gatherOptions, which reads the default keyset file from
     * it.
     */
    private CmdLineDefaults defaultValues;

    /**
     * The order matters: defaults must exist before options are gathered, validation happens
     * before project defaults are filled in, and the build runs last.
     */
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            if (okayToExecute()) {
                grabCmdLineDefaults();

                gatherOptions();

                fillInMissingPieces();

                getLog().info(settings.toString());

                buildKabFile();

                getLog().info("[kos-maven-plugin] KAB file successfully created");
            } else {
                getLog().info("[kos-maven-plugin] processing is skipped");
            }
        } catch (final MojoFailureException failEx) {
            // Configuration errors are rethrown unchanged, so Maven reports them as build failures
            // rather than plugin errors.
            throw failEx;

        } catch (final Exception ex) {
            // Any other exception, including a NullPointerException from a missing value or an
            // IOException from getIdFromAssemblyFile, is wrapped as an execution error.
            throw new MojoExecutionException(ex.getMessage(), ex);
        }
    }

    private boolean okayToExecute() {
        return !skip;
    }

    private void grabCmdLineDefaults() {
        defaultValues = new CmdLineDefaults(null);
    }

    private void gatherOptions() throws MojoFailureException {
        // Parameters are copied across as given; nulls stay null for the fallbacks below.
        settings.setKabIdentifier(internalUseOnly);
        settings.setKabName(name);
        settings.setKabTag(tag);
        settings.setKabType(type);
        settings.setKabVersion(version);
        settings.setKeySetFileName(keySetFileName);
        settings.setKabFileName(kabFileName);
        settings.setZipFileName(zipFileName);
        settings.setPrivateKeyFileName(privateKeyFileName);

        // The type is the only option with no fallback, so it is checked before anything else is
        // derived.
        if (settings.getKabType() == null) {
            throw new MojoFailureException("You must specify the KAB file type");

        }

        // With no keyset given, the default keyset file from CmdLineDefaults is used. If there is
        // none, the build fails with a hint to sign in.
        if (settings.getKeySetFileName() == null) {
            final var keySetFile = defaultValues.getDefaultKeysetFile();

            if (keySetFile == null) {
                throw new MojoFailureException("No default keySet file found (make sure you've signed in to Studio)");
            }

            settings.setKeySetFileName(defaultValues.getDefaultKeysetFile().getAbsolutePath());
        }

        // An empty content list counts as missing, so it selects zip mode just as null does.
        if (mode == null) {
            // use copy mode only when content is given, zip otherwise
            mode = (content == null || content.size() == 0) ? MODE_ZIP : MODE_COPY;
        } else if (mode.equalsIgnoreCase(MODE_ZIP) == false && mode.equalsIgnoreCase(MODE_COPY) == false) {
            // Only the two known modes pass; any other value stops the build before any file is
            // written.
            throw new MojoFailureException("You must specify a valid mode: " + "'" + MODE_ZIP + "'" + " or " + "'" + MODE_COPY + "'");
        }
    }

    private void fillInMissingPieces() {
        // Name and version fall back to the Maven artifact id and project version.
        if (settings.getKabName() == null) {
            settings.setKabName(project.getArtifactId());
        }

        if (settings.getKabVersion() == null) {
            settings.setKabVersion(project.getVersion());
        }

        if (settings.getKabFileName() == null) {
            // Example: build directory "target", artifact "demo", version "1.0" gives
            // "target/demo-1.0.kab".
            settings.setKabFileName(String.format("%s/%s-%s.kab", project.getBuild().getDirectory(), project.getArtifactId(), project.getVersion()));
        }

        // A zip name is derived only outside copy mode, because copy mode never reads a zip.
        if (settings.getZipFileName() == null && MODE_COPY.equalsIgnoreCase(mode) == false) {
            final String zipAppId = appId != null ? appId : getIdFromAssemblyFile();
            // With no appId and no id in assembly.xml, this throws, and execute wraps it as an
            // execution error.
            Objects.requireNonNull(zipAppId);
            settings.setZipFileName(String.format("%s/%s-%s-%s.zip", project.getBuild().getDirectory(), project.getArtifactId(), project.getVersion(), zipAppId));
        }
    }

    @SneakyThrows
    private String getIdFromAssemblyFile() {
        if (MODE_COPY.equalsIgnoreCase(mode)) {
            return null;
        }
        // assembly.xml is read from the project base directory, not from the working directory.
        Path srcPath = Path.of(project.getBasedir().getAbsolutePath(), "assembly.xml");
        File srcFile = srcPath.toFile();
        XmlMapper xmlMapper = new XmlMapper();
        // Unknown elements are ignored, so the whole assembly descriptor maps onto a class with
        // only an id.
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        AssemblyXml assemblyXml = xmlMapper.readValue(srcFile, AssemblyXml.class);

        return assemblyXml.getId();
    }

    private void buildKabFile() throws IOException {
        // Zip mode passes the whole settings object to KabFileCreator; copy mode builds its inputs
        // here.
        if (MODE_ZIP.equalsIgnoreCase(mode)) {
            new KabFileCreator(settings).create();
        } else if (MODE_COPY.equalsIgnoreCase(mode)) {
            // if we're copying we should have checked we had these fields already
            Objects.requireNonNull(settings.getKabFileName(),"The KAB filename must be specified");
            Objects.requireNonNull(settings.getKeySetFileName(),"The keyset filename must be specified");

            // Check for the private key - could be null
            PrivateKey privateKey = (settings.getPrivateKeyFileName() != null) ?
                    (new PrivateKeyReader().fromFile(new File(settings.getPrivateKeyFileName()))) : null;

            // Create a keyset
            final KeySet keySet = new KabKeySet(new File(settings.getKeySetFileName()));

            // Resolve the project base directory
            final Path projectBaseDir = Paths.get(project.getBasedir().toString());

            // Permission lines are joined with newlines and registered as one file's contents
            // under "dir". With no permissions the contents are an empty string.
            PermAccessProvider provider = new PermAccessProvider();
            StringBuilder buf = new StringBuilder();
            if (permissions != null) {
                for (String p : permissions) {
                    buf.append(p).append("\n");
                }
            }
            provider.addPermFileContents("dir", buf.toString());

            // An explicit "copy" mode with no content reaches the copier's null check and fails
            // there.
            final DirectoryToKabCopier copier = new DirectoryToKabCopier(content, new File(settings.getKabFileName()), settings.getKabType(),
                    settings.getKabTag(), settings.getKabName(), keySet, settings.getKabVersion(), privateKey, projectBaseDir, provider);
            // copy() writes and closes the KAB; per-file problems show up only as warnings in the
            // log.
            copier.copy();

        }
    }



    @Data
    private static class AssemblyXml {
        /**
         * Only the id is mapped from assembly.xml; it supplies the app id in the zip file name.
         */
        private String id;
    }

    /**
     * One configured copy source: dir is the target directory inside the KAB, and include or
     * includes name files, directories or '*' patterns.
     */
    @Data
    public static class Copy {
        @Parameter
        private String dir;

        @Parameter
        private String include;

        /**
         * Starts empty rather than null, so the copier can loop over it and add the single include
         * to it.
         */
        @Parameter
        private List<String> includes = new ArrayList<>();

        @Parameter
        private List<String> exclude;
    }



}
