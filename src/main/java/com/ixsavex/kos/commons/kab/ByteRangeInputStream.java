/*
 * Limits reads from a wrapped stream to a fixed number of bytes. It counts down as bytes arrive
 * and reports end of stream once none remain. Closing it closes the wrapped stream.
 */
package com.ixsavex.kos.commons.kab;

import java.io.IOException;
import java.io.InputStream;

public class ByteRangeInputStream extends InputStream {
	private InputStream is;
	private int remaining;

	public ByteRangeInputStream(InputStream is, int rangeLen) {
		this.is = is;
		this.remaining = rangeLen;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining == 0) return -1;
		// Clamps the request so a read never goes past the end of the range.
		if (len > remaining)
			len = remaining;
		int cnt;
		if ((cnt = is.read(b, off, len)) > 0) {
			remaining -= cnt;
		}
		return cnt;
	}

	@Override
	public int read() throws IOException {
		if (remaining == 0) return -1;
		int val;
		if ((val = is.read()) != -1) {
			--remaining;
		}
		return val;
	}

	@Override
	public int available() throws IOException {
		// Reports the bytes left in the range, not what the wrapped stream can supply without
		// blocking.
		return remaining;
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
