/*
 * Rewrites a verified archive into a new output. It writes the key entry first, then each
 * directory and file entry, copying file content. Each new entry takes its permissions, user and
 * group from the source entry with the same path. A key set must be assigned before copy is
 * called, because the output stream is built with it.
 */
package com.ixsavex.kos.commons.kab;

import com.ixsavex.kos.commons.util.StreamUtil;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class KabCopier {
	@Getter
	@Setter
	@Accessors(chain = true)
	private KeySet keySet;
	private KabFile kabFile;
	private OutputStream os;
	
	public KabCopier(File inFile, File outFile) throws FileNotFoundException, IOException {
		// Opens the output file, buffered, only once the source archive has loaded and verified.
		this(inFile, (OutputStream) null);
		this.os = new BufferedOutputStream(new FileOutputStream(outFile));
	}
	
	public KabCopier(File inFile, OutputStream os) throws IOException {
		kabFile = new KabFile(inFile);
		// Verification runs in the constructor, so a failing source archive fails construction
		// before any entry is copied.
		kabFile.verify();
		this.os = os;
	}
	
	public void copy() throws IOException {
		if (keySet == null)
			throw new IOException("KeySet is required");
		
		// carry permissions, user and group over from the source entries
		KabAccessProvider accessProvider = new KabAccessProvider() {
			
			@Override
			public void setAccess(KabEntry dstEntry) {
				// Looks the source entry up by path; a new entry with no source match keeps its
				// own access settings.
				KabEntry srcEntry = kabFile.getEntry(dstEntry.getPath());
				if (srcEntry != null) {
					dstEntry.setPermissions(srcEntry.getPermissions());
					dstEntry.setUser(srcEntry.getUser());
					dstEntry.setGroup(srcEntry.getGroup());
				}
			}
		};	

		try (KabOutputStream kos = new KabOutputStream(os, null, kabFile.getType(), kabFile.getTag(),
				kabFile.getName(), kabFile.getVersion(), keySet, accessProvider)) {

			KabEntry keyEntry = kabFile.getKeyEntry();
			if (keyEntry != null) {
				kos.addEntry(keyEntry.getPath(), keyEntry.getFlags());
				StreamUtil.copy(keyEntry.getInputStream(), kos, true, false);
			}

			for (final KabEntry entry : kabFile.getEntries()) {
				// A directory gets only a directory record, with no content copied.
				if (entry.isDir()) {
					kos.addDir(entry.getPath());
				} else {
					kos.addEntry(entry.getPath(), entry.getFlags());
					StreamUtil.copy(entry.getInputStream(), kos, true, false);
				}
			}
		}
		
	}
}
