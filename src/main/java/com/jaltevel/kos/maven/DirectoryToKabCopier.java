/*
 * Writes a KAB archive from the files named by a list of Copy entries. The constructor opens the
 * target file. copy() then streams each entry into one KabOutputStream. Each include is made
 * absolute against the project base directory. A path with a wildcard is walked with a regex
 * filter, a directory is walked whole, and anything else is copied as a single file. All three
 * routes end in processFileToKab, which writes the entry and the bytes and records the source path
 * in copiedFiles. Most per-file failures are logged rather than thrown, so one bad file does not
 * stop the archive.
 */
package com.jaltevel.kos.maven;

import com.ixsavex.kos.commons.kab.KabAccessProvider;
import com.ixsavex.kos.commons.kab.KabOutputStream;
import com.ixsavex.kos.commons.util.StreamUtil;
import com.ixsavex.kos.commons.util.keys.KeySet;
import com.ixsavex.kos.commons.util.misc.FileNameUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The getters expose the settings and the open output stream. Each instance writes one KAB file.
 */
@Slf4j
@Getter
public class DirectoryToKabCopier {
    private final String type;
    private final String tag;
    private final String name;
    private final KeySet keySet;
    private final String version;
    private final OutputStream os;
    private final PrivateKey privateKey;
    private final KabAccessProvider provider;
    /**
     * Copy entries as configured in the Maven plugin; copy() adds each entry's single include to
     * its includes list.
     */
    private final List<KabtoolMojo.Copy> content;
    private final Path projectBaseDir;
    /**
     * Source paths already written by this instance, compared as Path values, so a relative and an
     * absolute spelling of one file count as different.
     */
    private final Set<Path> copiedFiles = new HashSet<>();

    /**
     * Constructs a new DirectoryToKabCopier instance.
     *
     * @param content The list of Copy objects defining the directories and files to copy
     * @param kabFile The destination KAB file
     * @param kabType The type of the KAB file
     * @param kabTag The tag of the KAB file
     * @param kabName The name of the KAB file
     * @param keySet The KeySet to use for encryption
     * @param kabVersion The version of the KAB file
     * @param privateKey The private key for encryption
     * @param projectBaseDir The base directory of the project
     * @param provider The KabAccessProvider instance
     * @throws FileNotFoundException If the KAB file cannot be created
     * @throws NullPointerException If any required parameter is null
     */
    public DirectoryToKabCopier(final List<KabtoolMojo.Copy> content, final File kabFile, final String kabType,
                                final String kabTag, final String kabName, final KeySet keySet,
                                final String kabVersion, final PrivateKey privateKey, final Path projectBaseDir,
                                final KabAccessProvider provider) throws FileNotFoundException {
        // Validate constructor parameters
        Objects.requireNonNull(content, "content must not be null");
        Objects.requireNonNull(kabFile, "kabFile must not be null");
        Objects.requireNonNull(kabType, "kabType must not be null");
        Objects.requireNonNull(keySet, "keySet must not be null");
        Objects.requireNonNull(kabVersion, "kabVersion must not be null");
        Objects.requireNonNull(projectBaseDir, "projectBaseDir must not be null");

        this.content = content;
        // FileOutputStream creates or truncates the KAB file here, so the file exists even if
        // copy() is never called or fails later. Its folder is made first, as a pom project has
        // no build directory yet.
        kabFile.getAbsoluteFile().getParentFile().mkdirs();
        this.os = new BufferedOutputStream(new FileOutputStream(kabFile));
        this.type = kabType;
        this.tag = kabTag;
        this.name = kabName;
        this.keySet = keySet;
        this.version = kabVersion;
        this.privateKey = privateKey;
        this.projectBaseDir = projectBaseDir;
        this.provider = provider;
    }

    /**
     * Performs the copy operation from directories/files to the KAB file.
     * Handles both directory and file inputs, with optional wildcard include patterns.
     *
     * @throws IOException If any I/O error occurs during the copy operation
     */
    public void copy() throws IOException {
        if (keySet == null) {
            throw new IOException("KeySet is required");
        }

        // The KAB stream wraps the file stream and is closed by try-with-resources once all
        // entries are written or an exception escapes.
        try (final KabOutputStream kos = new KabOutputStream(os, null, type, tag, name, version, keySet, provider)) {
            kos.setEncryptionKey(privateKey);

            for (final KabtoolMojo.Copy copy : content) {
                // A null or empty dir puts the copied files at the archive root; otherwise they
                // are placed under this normalized directory.
                final Path outputDirectory = (copy.getDir() != null && !copy.getDir().isEmpty())
                        ? Paths.get(copy.getDir()).normalize()
                        : null;

                // The singular include is merged into the includes list, so one loop handles both
                // forms.
                if (copy.getInclude() != null) {
                    copy.getIncludes().add(copy.getInclude());
                }

                for (final String includePath : copy.getIncludes()) {
                    String fullPath = includePath;
                    // Relative includes are resolved against the project base directory, so they
                    // don't depend on the working directory of the build.
                    if (!new File(includePath).isAbsolute()) {
                        fullPath = Paths.get(projectBaseDir.toString(), includePath).toString();
                    }
                    // Backslashes become forward slashes so that the '*' split and the base path
                    // work the same on Windows paths.
                    final String normalizedIncludePath = fullPath.replace("\\", "/");

                    // The first '*' splits the include into a literal base directory to walk and a
                    // pattern tail to match against paths relative to it.
                    if (normalizedIncludePath.contains("*")) {
                        // Handle wildcard patterns: dots are literal, "**/" is any number of
                        // directories, none included, and any other '*' is any text.
                        final String basePath = normalizedIncludePath.substring(0, normalizedIncludePath.indexOf('*'))
                                .replaceAll("/$", "");
                        final String pattern = normalizedIncludePath.substring(normalizedIncludePath.indexOf('*'))
                                .replace(".", "\\.")
                                .replace("**/", "\0")
                                .replace("*", ".*")
                                .replace("\0", "(.*/)?");

                        final Path baseDir = Paths.get(basePath);
                        processDirectoryWithPattern(baseDir, outputDirectory, kos, pattern);
                    } else {
                        // Determine if the path is a directory or file
                        final Path includeDir = Paths.get(fullPath);
                        // A non-wildcard path that is a directory is copied whole, including
                        // subdirectories; any other path is treated as a single file.
                        if (Files.isDirectory(includeDir)) {
                            processDirectory(includeDir, outputDirectory, kos);
                        } else {
                            // For file paths, copy the single file
                            processFilePattern(includeDir, outputDirectory, kos);
                        }
                    }
                }
            }
        }
    }

    /**
     * Processes a directory and its subdirectories, applying a wildcard pattern for filtering.
     *
     * @param baseDir         The directory to start processing.
     * @param outputDirectory The directory in the KAB where files will be copied.
     * @param kos             The KabOutputStream to write to.
     * @param pattern         The wildcard pattern for filtering files.
     * @throws IOException If an I/O error occurs during processing.
     */
    private void processDirectoryWithPattern(final Path baseDir,
                                             final Path outputDirectory,
                                             final KabOutputStream kos,
                                             final String pattern) throws IOException {
        // matches() must cover the whole relative path, not just a part of it.
        final Pattern regexPattern = Pattern.compile(pattern);

        // Files.walk visits baseDir and everything below it; directories are dropped because the
        // archive directories are added per file.
        Files.walk(baseDir)
                .filter(path -> !Files.isDirectory(path))
                .filter(path -> {
                    // The relative path uses forward slashes so patterns match the same way on
                    // every platform.
                    final String relativePath = baseDir.relativize(path).toString().replace("\\", "/");
                    return regexPattern.matcher(relativePath).matches();
                })
                .forEach(path -> {
                    try {
                        // The file's parent directory relative to baseDir keeps the tree shape.
                        // With baseDir /p/web, file /p/web/js/a.js and output dir "static", the
                        // directory becomes "static/js".
                        final Path resolvedDir = (outputDirectory != null)
                                ? outputDirectory.resolve(baseDir.relativize(path.getParent()))
                                : baseDir.relativize(path.getParent());
                        processFileToKab(path, resolvedDir, kos);
                    } catch (final IOException e) {
                        // A failure on one file is logged and the walk goes on, so the archive is
                        // written without that file.
                        log.warn("Failed to process path: " + path, e);
                    }
                });
    }

    /**
     * Processes a directory and its subdirectories.
     *
     * @param baseDir         The directory to start processing.
     * @param outputDirectory The directory in the KAB where files will be copied.
     * @param kos             The KabOutputStream to write to.
     * @throws IOException If an I/O error occurs during processing.
     */
    private void processDirectory(final Path baseDir, final Path outputDirectory, final KabOutputStream kos) throws IOException {
        // Same walk as the pattern variant, but every regular file under baseDir is taken.
        Files.walk(baseDir)
                .filter(path -> !Files.isDirectory(path))
                .forEach(path -> {
                    try {
                        final Path resolvedDir = (outputDirectory != null)
                                ? outputDirectory.resolve(baseDir.relativize(path.getParent()))
                                : baseDir.relativize(path.getParent());
                        processFileToKab(path, resolvedDir, kos);
                    } catch (final IOException e) {
                        log.warn("Failed to process path: " + path, e);
                    }
                });
    }

    /**
     * Copies a single file into the KAB if it exists and is readable, otherwise logs a warning.
     *
     * @param filePath        The file to copy.
     * @param outputDirectory The directory in the KAB where the file will be copied.
     * @param kos             The KabOutputStream to write to.
     * @throws IOException If an I/O error occurs during processing.
     */
    private void processFilePattern(
            final Path filePath,
            final Path outputDirectory,
            final KabOutputStream kos) throws IOException {


        // A missing or unreadable single file gives only a warning, not an exception, so a
        // mistyped include still produces a KAB.
        if (!Files.exists(filePath) || !Files.isReadable(filePath)) {
            log.warn("Source file does not exist: {} or is not readable: {}  file path:{} ", !Files.exists(filePath), !Files.isReadable(filePath), filePath);
        } else {
            processFileToKab(filePath, outputDirectory, kos);
        }
    }


    private void processFileToKab(final Path filePath,
                                  final Path outputDirectory,
                                  final KabOutputStream kos) throws IOException {
        // macOS metadata files are skipped silently and are not recorded in copiedFiles.
        if (FileNameUtil.of(filePath.toString()).isMacOsJunk()) {
            return;
        }


        // A repeat source path only gets a warning; the file is still written again below.
        if (copiedFiles.contains(filePath)) {
            log.warn("File path has already been copied: " + filePath);
        }

        // Build the path within the KAB file
        final String directoryPath = outputDirectory != null ? outputDirectory.toString().replace("\\", "/") : "";

        // Add directory if it's not empty
        if (!directoryPath.isEmpty()) {
            // The directory entry is added once for every file in it, before the file's own entry.
            kos.addDir(directoryPath);
        }

        // The entry path is the directory plus the file name. A file at the walk root with no dir
        // gives an empty directory path and a bare name at the archive root.
        final String relativeOutputPath = (outputDirectory != null && !directoryPath.isEmpty())
                ? directoryPath + "/" + filePath.getFileName().toString().replace("\\", "/")
                : filePath.getFileName().toString().replace("\\", "/");

        // Determine appropriate permissions and add the file
        final int permissions = isExecutable(filePath) ? 0755 : 0;
        // The entry header is added before the bytes are streamed into the same KAB stream; 0755
        // is octal, for executables, and every other file gets 0. Every file asks for encryption,
        // which takes effect only when a private key was set.
        kos.addFile(relativeOutputPath, true, null, null, permissions);

        // Copy the file contents
        try (final InputStream fis = Files.newInputStream(filePath)) {
            // The contents go straight into the KAB stream and become the data of the entry just
            // added.
            StreamUtil.copy(fis, kos, false, false);
        }

        // The path is recorded only after the copy succeeds, so a file that failed midway does not
        // trigger the duplicate warning.
        copiedFiles.add(filePath);
    }

    private boolean isExecutable(final Path filePath) {
        // The file system's executable flag is checked first.
        if (Files.isExecutable(filePath)) {
            return true;
        }

        // Lowercasing makes the Windows extensions case-insensitive, so "Setup.EXE" also counts as
        // executable.
        final String fileName = filePath.getFileName().toString().toLowerCase();
        return fileName.endsWith(".exe") || fileName.endsWith(".bat") || fileName.endsWith(".cmd");
    }
}
