/*
 * Passes every byte on to the wrapped stream and feeds the same bytes to a Signature, so the
 * signature covers exactly what was written.
 */
package com.ixsavex.kos.commons.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureOutputStream extends FilterOutputStream {
    private final Signature signature;

    public SignatureOutputStream(OutputStream os, Signature signature) {
        super(os);
        this.signature = signature;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            signature.update(b, off, len);
        } catch (SignatureException ex) {
            throw new IOException("Failed to update signature", ex);
        }
        out.write(b, off, len);
    }
}
