/*
 * Wraps a stream so that close() only flushes it, leaving the underlying stream open for its owner
 * to close.
 */
package com.ixsavex.kos.commons.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("NullableProblems")
public class NonClosingOutputStream extends FilterOutputStream {

    public NonClosingOutputStream(OutputStream os) {
        super(os);
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
