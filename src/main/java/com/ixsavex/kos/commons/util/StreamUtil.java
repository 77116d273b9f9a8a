/*
 * Stream helpers for copying between streams and files, reading bytes into arrays and closing
 * quietly. Every copy overload ends in the buffered stream-to-stream copy, which reports failure
 * as false instead of throwing. The read methods rethrow failures as IllegalStateException. Both
 * close their streams only when the flags ask for it, and close() logs and swallows close errors.
 */
package com.ixsavex.kos.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class StreamUtil {

    /**
     * Copies until read returns a non-positive count, and returns true only if the loop finished
     * without an exception; a null stream on either side gives false with nothing read.
     */
    public static boolean copy(final InputStream is, final OutputStream os, final boolean closeInput, final boolean closeOutput, final int size) {
        boolean result = false;
        if ((is != null) && (os != null)) {
            try {
                byte[] buf = new byte[size];
                int cnt;
                while ((cnt = is.read(buf)) > 0) {
                    os.write(buf, 0, cnt);
                }
                result = true;
            } catch (Exception ignored) {
            }
        }

        // Closing happens after success and failure alike, so the flags decide who owns the
        // streams even when the copy failed.
        if (closeInput) {
            close(is);
        }
        if (closeOutput) {
            close(os);
        }

        return result;
    }

    public static boolean copy(final InputStream is, final OutputStream os, final boolean closeInput, final boolean closeOutput) {
        return copy(is, os, closeInput, closeOutput, 4096);
    }

    public static boolean copy(final InputStream is, final OutputStream os) {
        return copy(is, os, true, true);
    }

    public static boolean copy(final File file, final OutputStream os, final boolean closeOutput) {
        InputStream fis = null;
        try {
            // The file stream is opened here, so the copy always closes it, while closeOutput
            // decides for the caller's stream.
            fis = new BufferedInputStream(new FileInputStream(file));
            return copy(fis, os, true, closeOutput);
        } catch (Exception ignored) {
            // Reached when the file cannot be opened; fis is then still null and close ignores it,
            // and the caller's stream is closed as the copy would have closed it.
            close(fis);
            if (closeOutput) {
                close(os);
            }
            return false;
        }
    }

    public static boolean copy(final File file, final OutputStream os) {
        return copy(file, os, true);
    }

    public static boolean copy(final InputStream is, final File file, final boolean closeInput) {
        OutputStream fos = null;
        try {
            fos = new BufferedOutputStream(new FileOutputStream(file));
            // The file stream is always closed by the copy; closeInput decides only for the
            // caller's stream.
            return copy(is, fos, closeInput, true);
        } catch (Exception ignored) {
            // Reached when the file cannot be created; the caller's stream is closed as the copy
            // would have closed it.
            close(fos);
            if (closeInput) {
                close(is);
            }
            return false;
        }
    }

    public static boolean copy(final InputStream is, final File file) {
        return copy(is, file, true);
    }

    public static boolean copy(final File src, final File dst) {
        OutputStream fos = null;
        try {
            // The destination stream is opened here and handed on with closeOutput set to true.
            fos = new BufferedOutputStream(new FileOutputStream(dst));
            return copy(src, fos, true);
        } catch (Exception ignored) {
            close(fos);
            return false;
        }
    }


    public static byte[] readAllBytes(final InputStream in) {
        return readAllBytes(in, true);
    }

    public static byte[] readAllBytes(final InputStream in, final boolean closeInput) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int dataByte;

            // Reads one byte at a time until end of stream, so the result holds everything left in
            // the stream.
            while ((dataByte = in.read()) != -1) {
                baos.write(dataByte);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Error reading bytes", ex);
        } finally {
            if (closeInput) {
                close(in);
            }
        }

        return baos.toByteArray();
    }

    public static byte[] readBytes(final InputStream in, final int len) {
        return readBytes(in, len, true);
    }

    public static byte[] readBytes(final InputStream in, final int len, final boolean closeInput) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Reads at most len bytes in chunks of up to 1024, stopping early at end of stream.
            // With len 4096 and only 3000 bytes available, the result has 3000 bytes; a len of 0
            // or less returns an empty array without reading.
            while (baos.size() < len) {
                byte[] buf = new byte[Math.min(len - baos.size(), 1024)];

                int localBytesRead = in.read(buf);
                if (localBytesRead == -1) {
                    break;
                }
                baos.write(buf, 0, localBytesRead);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Error reading bytes", ex);
        } finally {
            if (closeInput) {
                close(in);
            }
        }

        return baos.toByteArray();
    }


    public static void close(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            log.warn("Failed while closing [{}]", closeable, ex);
        }
    }

    public static boolean write(final byte[] bytes, final OutputStream os) {
        // The byte-array stream is closed but os stays open; false when the write failed.
        return copy(new ByteArrayInputStream(bytes), os, true, false);
    }
}
