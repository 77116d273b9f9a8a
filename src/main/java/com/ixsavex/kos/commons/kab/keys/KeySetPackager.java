/*
 * Writes a keyset file: a KAB of type KabType.KEYSET, signed by another keyset, whose entries hold
 * a private key (PKCS#8) and its cert path. KabKeySet reads it back.
 */
package com.ixsavex.kos.commons.kab.keys;

import com.ixsavex.kos.commons.kab.KabOutputStream;
import com.ixsavex.kos.commons.kab.KabType;
import com.ixsavex.kos.commons.util.keys.KeySet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class KeySetPackager {
	static final String PRIVATE_KEY_ENTRY = "privateKey";
	static final String CERT_PATH_ENTRY = "certPath";

	public static void pack(PrivateKey privateKey, CertPath certPath, File out, KeySet signer) throws IOException {
		try (KabOutputStream kos = new KabOutputStream(new BufferedOutputStream(new FileOutputStream(out)),
				KabType.KEYSET, null, null, null, signer, null)) {
			kos.addFile(PRIVATE_KEY_ENTRY);
			kos.write(privateKey.getEncoded());
			kos.addFile(CERT_PATH_ENTRY);
			kos.write(certPath.getEncoded());
		} catch (CertificateEncodingException ex) {
			throw new IOException("Failed to encode certs", ex);
		}
	}
}
