/*
 * Builds the symbol table that KabOutputStream.close writes: each distinct string is stored once
 * as UTF-8 followed by a NUL, and addSymbol returns its starting offset as a short.
 */
package com.ixsavex.kos.commons.kab;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SymbolTableWriter {
	private Map<String,Short> offsets;
	private ByteArrayOutputStream table;
	
	public SymbolTableWriter() {
		offsets = new HashMap<>();
		table = new ByteArrayOutputStream();
	}
	
	public short addSymbol(String symbol) {
		if (symbol == null) {
			// -1 stands for a missing name and adds nothing to the table.
			return -1;
		}
		if (!offsets.containsKey(symbol)) {
			// The offset is the table size before the write; adding root, then app, then root
			// again returns 0, 5, 0.
			short offset = (short)table.size();
			table.writeBytes(symbol.getBytes(StandardCharsets.UTF_8));
			table.write(0);
			offsets.put(symbol, offset);
		}
		return offsets.get(symbol);
	}
	
	public byte[] getBytes() {
		return table.toByteArray();
	}
}
