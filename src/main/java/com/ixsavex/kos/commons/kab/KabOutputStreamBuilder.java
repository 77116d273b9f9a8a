/*
 * Collects the KabOutputStream constructor arguments through chained setters, with Lombok
 * generating the getters; build() passes them to the constructor and then turns on encryption with
 * the optional private key. Either an output file or an output stream may be given, not both, and
 * a file is opened and buffered by build() itself.
 */
package com.ixsavex.kos.commons.kab;

import com.ixsavex.kos.commons.util.StreamUtil;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;

import lombok.Getter;

@Getter
public class KabOutputStreamBuilder {
	private OutputStream outputStream;
	private File outputFile;
	private String identifier;
	private String type;
	private String tag;
	private String name;
	private String version;
	private KeySet keySet;
	private KabAccessProvider accessProvider;
	private PrivateKey privateKey;

	public KabOutputStream build() throws IOException {

		// build() stores the stream it opens for outputFile in outputStream, so a second build()
		// on the same builder with a file set fails this check.
		if (outputFile != null && outputStream != null) {
			throw new IOException("Cannot set outputFile and outputStream");
		}

		// With neither a file nor a stream set, outputStream stays null and is passed on as is.
		if (outputFile != null) {
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		}

		try {
			KabOutputStream kos = new KabOutputStream(outputStream,
					identifier,
					type,
					tag,
					name,
					version,
					keySet,
					accessProvider);

			// Encryption is set right after construction, before any entry, as setEncryptionKey
			// requires; a null privateKey leaves it off.
			kos.setEncryptionKey(privateKey);

			return kos;
		} catch (IOException | RuntimeException ex) {
			// The file opened above is closed again when the stream can't be made.
			if (outputFile != null) {
				StreamUtil.close(outputStream);
			}
			throw ex;
		}
	}

	public KabOutputStreamBuilder setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
		return this;
	}

	public KabOutputStreamBuilder setOutputFile(File outputFile) {
		this.outputFile = outputFile;
		return this;
	}

	public KabOutputStreamBuilder setType(String type) {
		this.type = type;
		return this;
	}

	public KabOutputStreamBuilder setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public KabOutputStreamBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public KabOutputStreamBuilder setVersion(String version) {
		this.version = version;
		return this;
	}

	public KabOutputStreamBuilder setKeySet(KeySet keySet) {
		this.keySet = keySet;
		return this;
	}

	public KabOutputStreamBuilder setAccessProvider(KabAccessProvider accessProvider) {
		this.accessProvider = accessProvider;
		return this;
	}

	public KabOutputStreamBuilder setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
		return this;
	}

	public KabOutputStreamBuilder setIdentifier(final String identifier) {
		this.identifier = identifier;
		return this;
	}
}
