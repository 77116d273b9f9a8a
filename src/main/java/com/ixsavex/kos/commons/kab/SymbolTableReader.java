/*
 * Splits a symbol table into NUL-terminated UTF-8 strings keyed by the offset where each starts,
 * matching the offsets SymbolTableWriter hands out; for example root\0app\0 maps 0 to root and 5
 * to app.
 */
package com.ixsavex.kos.commons.kab;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SymbolTableReader {
	private Map<Short,String> symbols;
	
	public SymbolTableReader(byte[] bytes) {
		symbols = new HashMap<>();
		if (bytes.length > 0) {
			int start = 0;
			int end = 0;
			while (start < bytes.length) {
				if (bytes[end] == 0) {
					symbols.put((short)start, new String(bytes, start, end - start, StandardCharsets.UTF_8));
					start = end + 1;
				}
				end++;
			}
		}
	}
	
	/**
	 * An offset of -1, written for a null name, has no key and yields null.
	 */
	public String getSymbol(short offset) {
		return symbols.get(offset);
	}
}
