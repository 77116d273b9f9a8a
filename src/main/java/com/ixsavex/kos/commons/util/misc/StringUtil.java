package com.ixsavex.kos.commons.util.misc;

import java.nio.file.Path;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Helper methods for Java {@link String} handling.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class StringUtil {

    /**
     * Gets the length of a given {@link CharSequence}
     * @param charSequence A {@link CharSequence} to return the length of; {@code null} is acceptable
     * @return {@code 0} if the {@link CharSequence} is {@code null}
     */
    public static int length(CharSequence charSequence) {
        return charSequence == null ? 0 : charSequence.length();
    }

    /**
     * Has a value as determined by a InverseIsBlank().
     *
     * @param charSequence The CharSequence
     * @return true if has a value
     */
    static public boolean hasValue(CharSequence charSequence) {
        return !isBlank(charSequence);
    }

    /**
     * Gets a value indicating if a string is null or empty.
     *
     * @param charSequence The CharSequence
     * @return true if null if empty, false otherwise
     */
    static public boolean isEmpty(CharSequence charSequence) {
        return charSequence == null || charSequence.isEmpty();
    }

    /**
     * Gets a value indicating if a string is blank (includes white space characters).
     *
     * @param charSequence Get a value indicating if a string is blank.
     * @return true if null if empty, false otherwise
     */
    static public boolean isBlank(CharSequence charSequence) {
        int strLen = length(charSequence);
        if (strLen == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(charSequence.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Not null value (empty string if null).
     *
     * @param value The value to convert, null okay
     * @return Returns the value if not null, otherwise, returns empty string.
     */
    static public String notNull(String value) {
        return value != null ? value : "";
    }

    /**
     * Must have a value.
     *
     * @param value The value to check if isBlank
     * @return Return value if not blank, null otherwise
     */
    static public String notBlank(String value) {
        return !isBlank(value) ? value : null;
    }

    /**
     * Trims the string (with null safety).
     *
     * @param value The value to trim (null safe).
     * @return The trimmed string or null (if null).
     */
    static public String trim(String value) {
        return value != null ? value.trim() : null;
    }

    /**
     * Appends a suffix to a value if therr is a value and it doesn't already end with the suffix.
     *
     * @param value  The base string
     * @param suffix The suffix
     * @return The path with the suffix appended, or the existing value
     */
    static public String appendIfMissing(String value, String suffix) {
        return value != null && !isEmpty(suffix) && !value.endsWith(suffix) ? value + suffix : value;
    }


    /**
     * Calculates the parent directory for a file or directory.
     * <li><code>/tmp/junk/some</code> would return <code>/tmp/junk/</code>.
     *
     * @param fileOrDirPath The path to process
     * @return The parent directory.
     */
    public static String calcParentDir(String fileOrDirPath) {
        String parentDir = null;
        if (fileOrDirPath != null) {
            Path path = Path.of(fileOrDirPath);
            if (path.getParent() != null)
                parentDir = StringUtil.fixFileSeparators(path.getParent().toString());
            // See if we need the terminating slash.
            parentDir = StringUtil.appendIfMissing(parentDir, "/");
        }
        return parentDir;
    }

    /**
     * Replaces all backslashes with forward slashes.
     *
     * @param inputPath The path to process.
     * @return The updated path.
     */
    public static String fixFileSeparators(String inputPath) {
        return inputPath != null ? inputPath.replaceAll("\\\\", "/") : null;
    }

    /**
     * Special split implementation that does NOT skip consecutive delimiters or string at end of list,
     * <li>"" - returns empty array.
     * <li>"home/foo//bar" - "home", "foo", "", "bar"
     * <li>"/home/foo//bar/" - "", "home", "foo", "", "bar", ""
     *
     * @param input     String to split.
     * @param separator String to use as separator.  This allows for multiple character separators.
     * @return The split string array.
     */
    public static String[] split(String input, String separator) {
        return StringUtil.length(input) > 0 ? input.split(Pattern.quote(separator), -1) : new String[0];
    }

    /**
     * Returns true if the supplied character is the first character of a JSON string.
     *
     * @param input The JSON string.
     * @return true if the string is a JSON formatted string, false otherwise.
     */
    public static boolean isJson(String input) {
        return input != null && !input.isEmpty() && (input.charAt(0) == '{' || input.charAt(0) == '[');
    }

    /**
     * Compares the two possibly null strings to see if they are equal (null safe).
     *
     * @param first  The first string
     * @param second The second string
     * @return True if equal, false otherwise.
     */
    public static boolean equals(String first, String second) {
        if (first == null && second == null) {
            return true;
        }

        if (first != null) {
            return first.equals(second);
        }

        return false;
    }

    /**
     * Gets the class name (without package name) for the given class.
     *
     * @param clazz The class for which to retrieve the name.
     * @return The name of the class
     */
    public static String getClassName(Class<?> clazz) {
        String className = null;

        if (clazz != null) {
            className = StringUtil.getClassName(clazz.getTypeName());
        }

        return className;
    }

    /**
     * Gets the class name (without package name) for the given class name.
     *
     * @param fullClassName The full class name.
     * @return The name of the class.
     */
    public static String getClassName(String fullClassName) {
        int pos = StringUtil.notNull(fullClassName).lastIndexOf('.');

        return pos >= 0
                ? fullClassName.substring(pos + 1)
                : fullClassName;
    }


    /**
     * Gets the first string identifed from the arguments that is not null, or null if both arguments are null.
     *
     * @param first  The first value to check.
     * @param second The second value to check.
     * @return The non null argument, or null.
     */
    public static String getNotNull(String first, String second) {
        return first != null
                ? first
                : second;
    }

}
