package com.ixsavex.kos.commons.util.misc;

import java.io.IOException;
import java.net.URI;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Class that represents a file name value class with associated utility methods.<br/>
 * All methods that return a Unix style path.
 *
 */
public class FileNameUtil {

    private static final String FORWARD_SLASH = "/";
    private final static String MACOS_JUNK_FILE_NAME = "__MACOSX";

    private final Path rawPath;
    private final boolean isDirectory;

    private FileNameUtil(String fullFileAndDirName) {
        Objects.requireNonNull(fullFileAndDirName);

        String fixedFileName = fixFileSeparators(fullFileAndDirName);

        this.rawPath = Path.of(fixedFileName);
        this.isDirectory = fixedFileName.endsWith(FORWARD_SLASH);
    }

    static public FileNameUtil of(String fullFileAndDirName) {
        return new FileNameUtil(fullFileAndDirName);
    }

    /**
     * Gets the root directory as a String, or null if no root.
     *
     * @return Returns the root directory or null.
     */
    public String getRoot() {
        Path rootPath = rawPath.getRoot();
        return rootPath != null
                ? fixFileSeparators(rootPath.toString())
                : null;
    }

    /**
     * Gets the parent path as a String with a trailing slash, or null if no parent.
     *
     * @return Returns the parent path or null.
     */
    public String getParent() {
        Path parentPath = rawPath.getParent();
        return parentPath != null
                ? appendTrailingSlash(fixFileSeparators(parentPath.toString()))
                : null;
    }

    /**
     * Gets the filename (non-directory), or an empty string for the root directory.
     */
    public String getFileName() {
        Path fileName = rawPath.getFileName();
        return fileName != null ? fileName.toString() : "";
    }


    /**
     * Same as {@link #getFullFileName()}.
     *
     * @return
     */
    public String get() {
        return getFullFileName();
    }

    /**
     * Gets the full file name (ie. /foo/bar.jpg, /full/path/to/new/dir/).
     *
     * @return Gets the full file name (ie. /foo/bar.jpg, /full/path/to/new/dir/)
     */
    public String getFullFileName() {
        return toString();
    }

    /**
     * Gets the number of elements in a path.
     *
     * @return Get number of elements.
     */
    public int getNameCount() {
        return rawPath.getNameCount();
    }

    /**
     * Gets a name element of an ordered sequence of path elements. For example, in path {@code a/b/c}, a is at index
     * 0, b is at index 1, and c is at index 2.
     */
    public String getName(int index) {
        return rawPath.getName(index).toString();
    }

    /**
     * Tests if this path starts with and exact case match a path name.  {@code /foo/bar/baz.jpg startsWith "/foo"} would return true.
     */
    public boolean startsWith(String other) {
        return getFullFileName().startsWith(other);
    }

    /**
     * Tests if this path ends with and exact case match a path name.  {@code /foo/bar/baz.jpg endsWith ".jpg"} would return true.
     */
    public boolean endsWith(String other) {
        return getFullFileName().endsWith(other);
    }

    /**
     * Maps the path as a String to {@link Path#toAbsolutePath()}.
     *
     * @return Returns the path as a String.
     */
    public String toAbsolutePath() {
        return fixFileSeparators(rawPath.toAbsolutePath().toString());
    }

    /**
     * Maps the path as a String to {@link Path#toRealPath(LinkOption...)} using the {@link LinkOption#NOFOLLOW_LINKS} option.
     *
     * @return Returns the path as a String.
     * @throws IOException If an I/O error occurs.  For example, if the file system does not exist.
     */
    public String toRealPath() throws IOException {
        return fixFileSeparators(rawPath.toRealPath(LinkOption.NOFOLLOW_LINKS).toString());
    }

    /**
     * Maps the path as a URI to {@link Path#toUri()}.
     *
     * @return Returns the path URI.
     */
    public URI toUri() {
        return rawPath.toUri();
    }

    /**
     * Indicates if the underlying file represents the root directory (ie. "/").<br/>
     * Note: Root paths are also a directory (ie. {@link #isDirectory()} returns true).
     *
     * @return Gets true if the underlying file is only the root directory (ie. "/").
     */
    public boolean isRootDir() {
        return FORWARD_SLASH.equals(getFullFileName());
    }

    /**
     * Are we a representation of a directory?
     *
     * @return
     */
    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Are we a representation of a file?
     *
     * @return
     */
    public boolean isFile() {
        return !isDirectory;
    }

    /**
     * Indicates if the underlying file represents mac os archive junk data, or lies inside it.
     *
     * @return
     */
    public boolean isMacOsJunk() {
        for (Path name : rawPath) {
            if (name.toString().endsWith(MACOS_JUNK_FILE_NAME)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return fixFileSeparators(rawPath.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileNameUtil fName) {
            return rawPath.equals(fName.rawPath);
        } else if (obj instanceof String name) {
            String thatFullFileName = removeTrailingSlash(fixFileSeparators(name));
            return getFullFileName().equals(thatFullFileName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return rawPath.hashCode();
    }

    /**
     * Replaces DOS slashes with Unix slashes could be used independently of this class.
     *
     * @param path The path to fix for separators
     * @return The normalized path
     */
    public static String fixFileSeparators(String path) {
        return path != null ? path.replaceAll("\\\\", FORWARD_SLASH) : null;
    }

    /**
     * Appends a trailing forward slash to the supplied path name if none is specified.  Usage of this method will result in
     * ensuring a directory only format.
     *
     * @param pathName The path to add the trailing slash to.
     * @return The new path.
     */
    public static String appendTrailingSlash(String pathName) {
        if (pathName != null)
            return !pathName.endsWith(FORWARD_SLASH) ? pathName + FORWARD_SLASH : pathName;
        else
            return null;
    }

    /**
     * Removes the trailing forward slash to the supplied path name if found.  Usage of this method will result in file only path result.
     *
     * @param pathName The path to remove the trailing slash from.
     * @return The new path.
     */
    public static String removeTrailingSlash(String pathName) {
        if (pathName != null)
            return pathName.endsWith(FORWARD_SLASH) ? pathName.substring(0, pathName.length() - 1) : pathName;
        else
            return null;
    }
}
