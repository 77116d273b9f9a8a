/*
 * A KeySet read from a keyset file that KeySetPackager wrote; the file's signature and cert path
 * are verified first.
 */
package com.ixsavex.kos.commons.kab.keys;

import com.ixsavex.kos.commons.kab.KabFile;
import com.ixsavex.kos.commons.util.PrivateKeyReader;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;

import lombok.Getter;

/**
 * Lombok generates getPrivateKey and getCertPath from the two final fields. Those are the
 * accessors the keyset is read through elsewhere, as TestKeys calls them on a KeySet.
 */
@Getter
public class KabKeySet implements KeySet {
	private final PrivateKey privateKey;
	private final CertPath certPath;

	public KabKeySet(File file) throws IOException {
		KabFile kab = new KabFile(file);
		// The signature and the cert path are checked before any entry is read. A keyset file that
		// fails either check throws IOException and yields no key.
		kab.verify();
		// The entry names are the constants KeySetPackager.pack writes under, so reader and writer
		// can't drift apart.
		privateKey = new PrivateKeyReader().fromInputStream(kab.getInputStream(KeySetPackager.PRIVATE_KEY_ENTRY));
		try (InputStream is = kab.getInputStream(KeySetPackager.CERT_PATH_ENTRY)) {
			certPath = CertificateFactory.getInstance("X.509").generateCertPath(is);
		} catch (Exception ex) {
			throw new IOException("Failed to read cert path: " + file, ex);
		}
	}
}
