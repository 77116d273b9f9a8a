/*
 * Reads a KAB written by KabOutputStream. The constructor reads the header from the start of the
 * file, then the trailer, the symbol table and the directory from its end, and links the entries
 * into a tree. The last bytes of the file are the signature, as long as the leaf key's modulus,
 * over every byte before it. Entry bytes are read on demand, through a cipher when the entry is
 * encrypted and a decryption key was given.
 */
package com.ixsavex.kos.commons.kab;

import com.ixsavex.kos.commons.util.Mode;
import com.ixsavex.kos.commons.util.crypto.CryptoEngine;
import com.ixsavex.kos.commons.util.misc.CertUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.SneakyThrows;

@Getter
public class KabFile {
	private static final String KEY_ENTRY = "._key_";
	private static final int TRAILER_LEN = 12;
	static final int TRAILER_MARKER = 0x11223344;

	@Getter(AccessLevel.NONE)
	private final File file;
	private String identifier;
	private String type;
	private String tag;
	private String name;
	private String version;
	private long createTime;
	private CertPath certPath;
	/**
	 * Every entry but the key entry, in the order they were written.
	 */
	private List<KabEntry> entries = new ArrayList<>();
	private KabEntry keyEntry;
	@Getter(AccessLevel.NONE)
	private Map<String,KabEntry> directory = new HashMap<>();
	@Getter(AccessLevel.NONE)
	private long signedLen;
	/**
	 * Public key that decrypts the content key of encrypted entries; without it they read as
	 * stored.
	 */
	@Getter(AccessLevel.NONE)
	private PublicKey decryptionKey;
	/**
	 * Made from the content key on the first encrypted read, then shared by every encrypted entry.
	 */
	@Getter(AccessLevel.NONE)
	private CryptoEngine contentEngine;

	public KabFile(File file) throws IOException {
		this.file = file;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			if (raf.read() != 'K' || raf.read() != 'A' || raf.read() != 'B') {
				throw new IOException("Not a KAB file: " + file);
			}
			raf.skipBytes(5);	// flags, format version, reserved, header length
			int identifierLen = raf.readUnsignedShort();
			int typeLen = raf.readUnsignedShort();
			int tagLen = raf.readUnsignedShort();
			int nameLen = raf.readUnsignedShort();
			int certLen = raf.readUnsignedShort();
			int versionLen = raf.readUnsignedShort();
			raf.skipBytes(8);	// reserved, reserved, extra1, extra2
			long low = raf.readInt() & 0xffffffffL;
			createTime = ((long)raf.readInt() << 32) | low;
			identifier = readString(raf, identifierLen);
			type = readString(raf, typeLen);
			tag = readString(raf, tagLen);
			name = readString(raf, nameLen);
			version = readString(raf, versionLen);
			byte[] certBytes = new byte[certLen];
			raf.readFully(certBytes);
			certPath = CertificateFactory.getInstance("X.509").generateCertPath(new ByteArrayInputStream(certBytes));

			RSAPublicKey leafKey = (RSAPublicKey)CertUtil.getLeafCert(certPath).getPublicKey();
			signedLen = raf.length() - (leafKey.getModulus().bitLength() + 7) / 8;
			raf.seek(signedLen - TRAILER_LEN);
			int tableLen = raf.readUnsignedShort();
			int entryCount = raf.readUnsignedShort();
			int directoryLen = raf.readInt();
			if (raf.readInt() != TRAILER_MARKER) {
				throw new IOException("Invalid KAB trailer: " + file);
			}
			long tableStart = signedLen - TRAILER_LEN - tableLen;
			raf.seek(tableStart);
			byte[] table = new byte[tableLen];
			raf.readFully(table);
			SymbolTableReader symbols = new SymbolTableReader(table);

			raf.seek(tableStart - directoryLen);
			for (int i = 0; i < entryCount; i++) {
				String path = readString(raf, raf.readUnsignedShort());
				KabEntry entry = new KabEntry(path, raf.readInt(), 0);
				entry.setLen(raf.readInt());
				entry.setFlags(raf.readUnsignedByte());
				entry.setUser(symbols.getSymbol(raf.readShort()));
				entry.setGroup(symbols.getSymbol(raf.readShort()));
				entry.setPermissions(raf.readShort());
				entry.setKabFile(this);
				directory.put(path, entry);
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Failed to read KAB file: " + file, ex);
		}

		keyEntry = directory.get(KEY_ENTRY);
		for (KabEntry entry : directory.values()) {
			int idx = entry.getPath().lastIndexOf('/');
			KabEntry parent = idx > 0 ? directory.get(entry.getPath().substring(0, idx)) : null;
			if (parent != null) {
				entry.setParent(parent);
				parent.addChild(entry);
			}
			if (entry != keyEntry) {
				entries.add(entry);
			}
		}
		entries.sort(Comparator.comparingInt(KabEntry::getOffset).thenComparing(KabEntry::getPath));
	}

	private static String readString(RandomAccessFile raf, int len) throws IOException {
		byte[] bytes = new byte[len];
		raf.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public String getVendorAuthority() {
		return CertUtil.getVendorAuthority(certPath);
	}

	public String getMfgAuthority() {
		return CertUtil.getMfgAuthority(certPath);
	}

	public Mode getMode() {
		return CertUtil.getMode(certPath);
	}

	public boolean hasEncrypted() {
		return entries.stream().anyMatch(KabEntry::isEncrypted);
	}

	/**
	 * Returns the entry at the path, or null when there is none.
	 */
	public KabEntry getEntry(String path) {
		return directory.get(path);
	}

	/**
	 * Returns the bytes of the entry at the path, or null when there is no such entry.
	 */
	public InputStream getInputStream(String path) {
		KabEntry entry = getEntry(path);
		return entry != null ? getInputStream(entry) : null;
	}

	@SneakyThrows
	public InputStream getInputStream(KabEntry entry) {
		FileInputStream fis = new FileInputStream(file);
		fis.getChannel().position(entry.getOffset());
		InputStream is = new ByteRangeInputStream(new BufferedInputStream(fis), entry.getLen());
		if (entry.isEncrypted() && decryptionKey != null && keyEntry != null) {
			is = new CipherInputStream(is, getContentCipher());
		}
		return is;
	}

	public void setDecryptionKey(PublicKey decryptionKey) {
		this.decryptionKey = decryptionKey;
		contentEngine = null;
	}

	/**
	 * The key entry holds the content key encrypted with the signer's RSA private key.
	 */
	private synchronized Cipher getContentCipher() throws Exception {
		if (contentEngine == null) {
			contentEngine = decryptContentKey();
		}
		return contentEngine.getCipher(Cipher.DECRYPT_MODE, null);
	}

	private CryptoEngine decryptContentKey() throws Exception {
		byte[] encryptedKey;
		try (InputStream is = getInputStream(keyEntry)) {
			encryptedKey = is.readAllBytes();
		}
		Cipher rsa = Cipher.getInstance("RSA");
		rsa.init(Cipher.DECRYPT_MODE, decryptionKey);
		byte[] keyBytes = rsa.doFinal(encryptedKey);
		return new CryptoEngine(new String(keyBytes, StandardCharsets.UTF_8), keyBytes);
	}

	/**
	 * Checks the signature at the end of the file against every byte before it.
	 *
	 * @throws IOException if the signature doesn't match
	 */
	public void verifySignature() throws IOException {
		try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(CertUtil.getLeafCert(certPath));
			byte[] buf = new byte[8192];
			long remaining = signedLen;
			while (remaining > 0) {
				int cnt = is.read(buf, 0, (int)Math.min(buf.length, remaining));
				if (cnt < 0) {
					break;
				}
				signature.update(buf, 0, cnt);
				remaining -= cnt;
			}
			if (!signature.verify(is.readAllBytes())) {
				throw new IOException("Invalid signature: " + file);
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Failed to verify signature: " + file, ex);
		}
	}

	/**
	 * Checks the signature and that the cert path is rooted to the trust anchor.
	 */
	public void verify() throws IOException {
		verifySignature();
		CertUtil.verify(certPath);
	}
}
