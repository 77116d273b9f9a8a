/*
 * Converts a zip archive into a KAB. copy() opens a KabOutputStream on the output, walks the zip
 * entries in order, and adds each directory and file to it. Files named .perm are not copied;
 * their text goes to a PermAccessProvider that the KAB stream hands every entry to when it closes,
 * so a .perm file is applied after all entries exist, wherever it sits in the archive. The keySet
 * must be set before copy(), usually with the type and the other header fields.
 */
package com.ixsavex.kos.commons.kab;

import com.ixsavex.kos.commons.kab.provider.perm.PermAccessProvider;
import com.ixsavex.kos.commons.util.StreamUtil;
import com.ixsavex.kos.commons.util.keys.KeySet;
import com.ixsavex.kos.commons.util.misc.FileNameUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Helper class for the zip to kab conversion process.
 */
@Accessors(chain = true)
public class ZipToKabCopier {
	@Getter @Setter
	private String type;
	@Getter @Setter
	private String tag;
	@Getter @Setter
	private String name;
	@Getter @Setter
	private KeySet keySet;
	@Getter @Setter
	private String version;
	private ZipInputStream zis;
	private OutputStream os;
	private PrivateKey privateKey;
	
	public ZipToKabCopier(final File zipFile, final File kabFile) throws FileNotFoundException {
		// If either file can't be opened, any stream already opened is closed before the exception
		// is rethrown.
		try {
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
			os = new BufferedOutputStream(new FileOutputStream(kabFile));
		} catch (FileNotFoundException ex) {
			StreamUtil.close(zis);
			StreamUtil.close(os);
			throw ex;
		}
	}

	public ZipToKabCopier(final InputStream zipInput, final OutputStream kabOutput) {
		zis = new ZipInputStream(zipInput);
		os = kabOutput;
	}

	/**
	 * Only stored here; copy() passes it to the KAB stream, and null leaves encryption off.
	 */
	public void setEncryptionKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void copy() throws IOException {
		if (keySet == null) {
			throw new IOException("KeySet is required");
		}

		PermAccessProvider permAccessProvider = new PermAccessProvider();

		// Leaving the try closes the KAB, which writes the directory, trailer and signature; the
		// null identifier gets a random UUID, so each run yields a different header.
		try (KabOutputStream kos = new KabOutputStream(
				os,
				null,	//identifier
				type,
				tag,
				name,
				version,
				keySet,
				permAccessProvider);) {

			kos.setEncryptionKey(privateKey);

			ZipEntry entry;

			while ((entry = zis.getNextEntry()) != null) {
				FileNameUtil fName = FileNameUtil.of(entry.getName());

				if (fName.isMacOsJunk()) {
					continue;
				}

				if (fName.isRootDir()) {
					continue; // root dir is not added
				}

				// If the entry is a directory, add it
				if (fName.isDirectory()) {
					// The trailing slash is removed so the directory path matches the form used
					// for parent directories.
					kos.addDir(FileNameUtil.removeTrailingSlash(fName.get()));
					continue;
				}

				if (fName.getFileName().equals(".perm")) {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					StreamUtil.copy(zis, outputStream, false, false);

					permAccessProvider.addPermFileContents(fName.get(), outputStream.toString());
					continue;
				}

				// Every file asks for encryption, which takes effect only when a non-null key was
				// set.
				kos.addFile(fName.get(), true /*encrypted*/);

				// ZipInputStream reads stop at the end of the current zip entry, so this copies
				// just that file's bytes into the new KAB entry.
				StreamUtil.copy(zis, kos, false, false);
			}
		} finally {
			// Both streams are closed even when the conversion fails.
			StreamUtil.close(zis);
			StreamUtil.close(os);
		}
	}
}
