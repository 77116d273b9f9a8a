/*
 * Writes a signed KAB bundle as one forward-only stream. The constructor checks the key set and
 * writes a header. Each addFile or addDir call ends the previous entry and records where the next
 * one starts, and the write methods append the current entry's bytes, through a cipher when it is
 * encrypted. close appends the directory, a symbol table, a trailer and then the signature. Every
 * byte goes through bos, whose size() supplies entry offsets and which feeds a
 * SignatureOutputStream sharing the signature object that close signs with. setEncryptionKey, when
 * used, must come before any entry is added.
 */
package com.ixsavex.kos.commons.kab;

import com.ixsavex.kos.commons.util.ByteOrderOutputStream;
import com.ixsavex.kos.commons.util.NonClosingOutputStream;
import com.ixsavex.kos.commons.util.SignatureOutputStream;
import com.ixsavex.kos.commons.util.StreamUtil;
import com.ixsavex.kos.commons.util.crypto.CryptoEngine;
import com.ixsavex.kos.commons.util.keys.KeySet;
import com.ixsavex.kos.commons.util.misc.CertUtil;
import com.ixsavex.kos.commons.util.misc.FileNameUtil;
import com.ixsavex.kos.commons.util.misc.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * An OutputStream for the Kos Asset Bundle (KAB) format.
 * 
 * The writing of KAB file entries is sequential and once you close or switch to a new entry,
 * you cannot go back in the KAB file.
 * 
 * Example Usage:
 * 
 *   KabOutputStream kos = new KabOutputStream(new FileOutputStream("foo.kab"), KabType.LAYER, ...);
 *   b = new byte[]{1,2,3};
 *   kos.addFile("bar1");
 *   kos.write(b, 0, b.length);
 *   kos.addFile("bar2", true);  // write these bytes encrypted
 *   kos.write(b, 0, b.length);
 *   kos.addFile("bar3");
 *   kos.addFile("/bar4");
 *   kos.write(b, 0, b.length);
 *   kos.addDir("dir1");
 *   kos.addFile("dir1/dir2/dir3/file2");
 *   kos.write(b, 0, b.length);
 *   kos.close();
 * 
 * Has the following affects:
 * 
 * 	1. "bar1" will contain bytes {1,2,3}  // plain text
 * 	2. "bar2" will contain bytes {1,2,3}  // encrypted
 * 	3. "bar3" will contain bytes {}
 * 	4. "bar4" will contain bytes {1,2,3}
 * 	5. "dir1" will be created along with subdirs "dir2/dir3"
 * 	6. "dir1/dir2/dir3/file2" will contain bytes {1,2,3}
 */
public class KabOutputStream extends FilterOutputStream {
	/**
	 * Byte count of the header's fixed part: 6 single bytes (K, A, B, flags, format version,
	 * reserved), 11 shorts (22 bytes) and 2 timestamp ints (8 bytes), so 6 + 22 + 8 = 36;
	 * headerLen adds the variable fields to it.
	 */
	private static final int FIXED_LEN = 36;
	/**
	 * An identifier starting with this prefix makes the constructor write a zero timestamp instead
	 * of the current time, so the header does not depend on when it was built.
	 */
	private static final String REPRODUCIBLE_PREFIX = "__";

	/**
	 * Outermost stream for all writes; its size() is the absolute position used for entry offsets
	 * and for the directory length.
	 */
	private ByteOrderOutputStream bos;
	/**
	 * Open only while the current entry is encrypted; when non-null, payload writes must go
	 * through it.
	 */
	private CipherOutputStream cos;
	/**
	 * Signer initialized in the constructor with the key set's private key; it is fed through the
	 * stream chain and its result is appended by close.
	 */
	private Signature signature;
	/**
	 * Non-null once setEncryptionKey has run, and shared by every encrypted entry.
	 */
	private Cipher cipher;
	/**
	 * Entry currently receiving bytes; its length is fixed when the next entry starts or at close.
	 */
	private KabEntry entry;
	/**
	 * Directory keyed by normalized path, so a later entry with the same path replaces the earlier
	 * record while the earlier bytes stay in the stream.
	 */
	private Map<String,KabEntry> directory;
	/**
	 * Paths already written as directory entries, consulted so a parent directory is not written
	 * twice.
	 */
	private Set<String> dirs;
	private KabAccessProvider accessProvider;

    /**
     * Same as the full constructor with a null identifier, so a random UUID is used.
     */
    public KabOutputStream(OutputStream os, String type, String tag, String name, String version, KeySet keySet, KabAccessProvider accessProvider) throws IOException {
    	this(os, null, type, tag, name, version, keySet, accessProvider);
    }
    
    /**
     * Constructor for KAB stream output.
     * 
     * @param os the underlying output stream to write to
     * @param type a KabType value @see com.ixsavex.kos.commons.kab.KabType
     * @param tag a tag that identifies this bundle relative to a type
     * @param name the name of the bundle
     * @param version the version of the KAB data which defaults to 0.0.0 if null
     * @param keySet a KeySet that defines the private key and certpath to sign contents with
     * @param accessProvider a KabAccessProvider
     * @throws IOException if an error occurred writing to the stream
     */
    public KabOutputStream(OutputStream os, String identifier, String type, String tag, String name, String version, KeySet keySet, KabAccessProvider accessProvider) throws IOException {
    	// out can only be set after the signature is built below, so the superclass starts with
    	// null.
    	super(null);
    	
    	if (type == null) {
    		throw new IOException("Type cannot be null");
    	}

    	dirs = new HashSet<>();
    	// A missing identifier becomes a random UUID string, which never starts with the
    	// reproducible prefix, so such bundles always carry the real time.
    	identifier = identifier != null ? identifier : UUID.randomUUID().toString();
    	tag = StringUtil.notNull(tag);
    	name = StringUtil.notNull(name);
    	version = version != null ? version : "0.0.0";

    	// verify keyset is ok:
    	PrivateKey privateKey = keySet.getPrivateKey();
    	CertPath certPath = keySet.getCertPath();
    	// An empty cert path is rejected before CertUtil.verify and getLeafCert are given it.
    	if (certPath.getCertificates().isEmpty()) {
    		throw new IOException("CertPath contains no certs");
    	}
    	CertUtil.verify(certPath);	// verify the cert chain is valid

    	// verify priv key and cert match:
    	boolean match = false;
    	// Signs one zero byte with the private key and verifies it with the leaf certificate;
    	// sign() also resets signature to its freshly initialized state, so the test byte is not
    	// part of the bundle signature started below.
    	try {
	        signature = Signature.getInstance("SHA256WithRSA");
	        signature.initSign(privateKey);
	        signature.update((byte)0);
	        byte[] sig = signature.sign();
	        Signature verifier = Signature.getInstance("SHA256WithRSA");
	        verifier.initVerify(CertUtil.getLeafCert(certPath));
	        verifier.update((byte)0);
	        match = verifier.verify(sig);
	    } catch (Exception ex) {
	    	throw new IOException("Failed to initialize signature", ex);
	    }
    	if (!match) {
    		throw new IOException("Private key and cert don't match");
    	}

    	// Chains the writes so every header, payload, directory and trailer byte goes through the
    	// SignatureOutputStream holding signature, with multi-byte values written big-endian by
    	// bos.
    	bos = new ByteOrderOutputStream(ByteOrder.BIG_ENDIAN, new SignatureOutputStream(os, signature));
		// From here the inherited out is bos; the write overrides fall back to it when no cipher
		// stream is open.
		out = bos;
		
		this.accessProvider = accessProvider;
		directory = new HashMap<>();

    	byte[] identifierBytes = identifier.getBytes(StandardCharsets.UTF_8);
    	byte[] typeBytes = type.getBytes(StandardCharsets.UTF_8);
    	byte[] tagBytes = tag.getBytes(StandardCharsets.UTF_8);
    	byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    	byte[] versionBytes = version.getBytes(StandardCharsets.UTF_8);

    	byte[] certBytes;
    	try {
			certBytes = certPath.getEncoded();
		} catch (CertificateEncodingException ex) {
			throw new IOException("Failed to encode certs", ex);
		}

		// Example: identifier "id" (2 bytes), type "kos.app" (7), empty tag and name, version
		// "0.0.0" (5) and 900 cert bytes give 36 + 2 + 7 + 0 + 0 + 900 + 5 = 950.
		int headerLen = FIXED_LEN + identifierBytes.length + typeBytes.length + tagBytes.length
			+ nameBytes.length + certBytes.length + versionBytes.length;

    	bos.write('K');
    	bos.write('A');
    	bos.write('B');
    	bos.write(0);	// flags
    	bos.write(1);	// format version
    	bos.write(0);	// reserved
    	// The total and each field length are written as 16-bit values, so each must fit in a
    	// short.
    	bos.writeShort(headerLen);
    	bos.writeShort(identifierBytes.length);
    	bos.writeShort(typeBytes.length);
    	bos.writeShort(tagBytes.length);
    	bos.writeShort(nameBytes.length);
    	bos.writeShort(certBytes.length);
    	bos.writeShort(versionBytes.length);
    	bos.writeShort(0);	// reserved
    	bos.writeShort(0);	// reserved
    	bos.writeShort(0);	// extra1
    	bos.writeShort(0);	// extra2
    	long now = System.currentTimeMillis();
    	if (identifier.startsWith(REPRODUCIBLE_PREFIX)) {
    		now = 0;
    	}
    	bos.writeInt((int)now);	// low word first, then high word
    	bos.writeInt((int)(now >> 32));
    	// Variable fields follow in this order; version comes before the cert bytes even though
    	// the length shorts list cert before version.
    	bos.write(identifierBytes);
    	bos.write(typeBytes);
    	bos.write(tagBytes);
    	bos.write(nameBytes);
    	bos.write(versionBytes);
    	bos.write(certBytes);
    }
    
    public KabOutputStream(File file, String identifier, String type, String tag, String name, String version, KeySet keySet, KabAccessProvider accessProvider)
    throws IOException {
    	this(new FileOutputStream(file), identifier, type, tag, name, version, keySet, accessProvider);
    }
    
    /**
     * Enables encryption by specifying the private key to generate the encryption key with.
     * Must call this method immediately after constructing the KabOutputStream.
     * Encrypted entries are marked with a flag bit in the directory.
     * 
     * @param privateKey the private key to generate a random encryption key with
     * @throws IOException if an error occurred writing to the stream
     */
    public void setEncryptionKey(PrivateKey privateKey) throws IOException {
    	// A null key leaves encryption off, which lets callers such as the builder call this
    	// unconditionally.
    	if (privateKey == null) {
    		return;	// no-op
    	}
    	// Only one key per stream; a second call throws.
    	if (cipher != null) {
    		throw new IOException("Encryption already enabled");
    	}
    	try {
	    	Cipher encryptCipher = Cipher.getInstance("RSA");
	    	encryptCipher.init(Cipher.ENCRYPT_MODE, privateKey);
	    	// The content key is the UTF-8 text of a random UUID (36 bytes); CryptoEngine receives
	    	// it both as a string and as bytes, and only its RSA-encrypted form is stored in the
	    	// bundle.
	    	byte [] keyBytes = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);	// random key
	    	byte [] encryptedKeyBytes = encryptCipher.doFinal(keyBytes);	// just this entry is RSA encrypted
	    	CryptoEngine engine = new CryptoEngine(new String(keyBytes, StandardCharsets.UTF_8), keyBytes);
	    	cipher = engine.getCipher(Cipher.ENCRYPT_MODE, null);
	    	// cipher is already set, but this one-argument addFile passes encrypted false, so the
	    	// ._key_ entry holding the RSA output is written as plain bytes; called right after
	    	// construction, it is the first entry.
	    	addFile("._key_");
	    	write(encryptedKeyBytes);
    	} catch (Exception ex) {
    		throw new IOException("Failed to configure encryption", ex);
    	}
    }
    
    /**
     * Adds a file entry to the KAB file.
     * 
     * Files are added sequentially.
     * The data payloads for the files must follow the addFile() call and preceed a new addFile.
     * At a minimum, an empty byte array must be written for the entry.
     * 
     * @param path the path name of the file to add
     */
    public void addFile(String path) {
    	addFile(path, false);
    }
    
    /**
     * Adds a file entry to the KAB file. Files are added sequentially.
     * The data payloads for the files must follow the addFile() call and preceed a new addFile.
     * At a minimum, an empty byte array must be written for the entry.
     * Calling this method will encrypt the file if encryption is enabled.
     * 
     * @param path the path name of the file to add
     * @param encrypted flag indicating if the contents of the file should be encrypted
     */
    public void addFile(String path, boolean encrypted) {
    	addFile(path, encrypted, null, null, 0);
    }

    /**
     * Adds a file entry to the KAB file. Files are added sequentially.
     * The data payloads for the files must follow the addFile() call and preceed a new addFile.
     * At a minimum, an empty byte array must be written for the entry.
     * Calling this method will encrypt the file if encryption is enabled.
     * 
     * @param path the path name of the file to add
     * @param encrypted flag indicating if the contents of the file should be encrypted
     * @param user the symbolic uid for this file
     * @param group the symbolic gid for this file
     * @param permissions a 16 bit Linux file permissions
     */
    public void addFile(String path, boolean encrypted, String user, String group, int permissions) {
    	// Encryption is requested per entry but honored only once setEncryptionKey has set a
    	// cipher; otherwise the flag is dropped and the entry is plain.
    	encrypted = (cipher == null ? false : encrypted);
    	// Missing parent directories are written as entries before the file, with no user, group
    	// or permissions even when these are given for the file.
    	createParentDirEntries(path, null, null, 0);
    	// Flag 2 marks an encrypted file and 0 a plain one.
    	addEntry(path, user, group, permissions, encrypted ? KabEntry.FLAG_ENCRYPTED : 0);
    }
    
    /**
     * Adds a directory entry to the KAB file. Files are added sequentially.
     * Explicitly adding a directory entry is usually not needed as normall, directories are
     * automatically created when addFile() is called and the file path contains a directory.
     * However, explicitly adding directory entries is needed in order to create an empty directory.
     * 
     * @param path the path name of the directory to add
     */
    public void addDir(String path) {
    	addDir(path, null, null, 0);
    }
    
    /**
     * Adds a directory entry to the KAB file. Files are added sequentially.
     * Explicitly adding a directory entry is usually not needed as normall, directories are
     * automatically created when addFile() is called and the file path contains a directory.
     * However, explicitly adding directory entries is needed in order to create an empty directory.
     * 
     * @param path the path name of the directory to add
     */
    public void addDir(String path, String user, String group, int permissions) {
    	// Missing parents get the same user, group and permissions as this directory.
    	createParentDirEntries(path, user, group, permissions);
    	// Flag 1 marks a directory entry, and later writes to it are rejected.
    	addEntry(path, user, group, permissions, KabEntry.FLAG_DIR);
    }
    
    /**
     * Writes directory entries for every missing ancestor of path. Example: for
     * dir1/dir2/dir3/file2 with no directories yet, dir is dir1/dir2/dir3, and the recursion
     * writes dir1, then dir1/dir2, then dir1/dir2/dir3.
     */
    private void createParentDirEntries(String path, String user, String group, int permissions) {
    	if (path == null) {
    		return;
    	}
    	path = FileNameUtil.fixFileSeparators(path);
    	while (path.startsWith("/")) {
    		path = path.substring(1);
    	}
    	if (path.isEmpty()) {
    		return;
    	}
    	
    	// With leading slashes gone, no slash means a top-level name with no parent to create.
    	int idx = path.lastIndexOf('/');	//there at least must be 1 char before '/'
    	if (idx > 0) {
    		String dir = path.substring(0, idx);
    		// Only the immediate parent is checked; the return relies on its ancestors having been
    		// written along with it.
    		if (dirs.contains(dir)) {
    			return;		// this directory has already been created, we're done
    		}
    		recurseParentDirEntries(dir, user, group, permissions);
    	}
    }
    
    /**
     * Recurses upward first so ancestors are written before dir, stopping at the first ancestor
     * already in dirs.
     */
    private void recurseParentDirEntries(String dir, String user, String group, int permissions) {
    	int idx = dir.lastIndexOf('/');	//there at least must be 1 char before '/'
    	if (idx > 0) {
    		String parent = dir.substring(0, idx);
    		if (!dirs.contains(parent)) {
    			recurseParentDirEntries(parent, user, group, permissions);
    		}
    	}
    	addEntry(dir, user, group, permissions, KabEntry.FLAG_DIR);    	
    }
    
    /**
     * Adds a file or directory entry to the KAB file. Files are added sequentially.
     * In the case of a regular file, the data payloads for the files must follow the addEntry() call and preceed a new addFile.
     * Minimally, an empty byte array must be written for the entry.
     * When adding a directory, no bytes should be written.
     * 
     * @param path the path name of the file or directory to add
     * @param flags the kab entry flags
     */
    protected void addEntry(String path, int flags) {
    	addEntry(path, null, null, 0, flags);
    }

    protected void addEntry(String path, String user, String group, int permissions, int flags) {
    	if (path == null) {
    		throw new IllegalArgumentException("path can't be null");
    	}

    	// the addition of a new entry implies that the previous entry has been completed
    	// and we are now moving to a new entry.  Therefore we need to perform an end() which
    	// flushes the stream.  The nice thing about doing it this way is that for normal usage,
    	// this is transparent to the caller (they don't need to worry about end()).
    	if (cos != null) {
    		StreamUtil.close(cos);	// this does the flush
    		cos = null;
    	}

    	// Paths are trimmed and stripped of leading slashes, so /bar4 is stored as bar4; the
    	// directory keys and the dirs set use this form.
    	path = path.trim();
    	while (path.startsWith("/")) {
    		path = path.substring(1);
    	}
    	// A blank or all-slash path starts no new entry.
    	if (path.isEmpty()) {
    		return;	// invalid path
    	}

    	if ((flags & KabEntry.FLAG_DIR) != 0) {
    		dirs.add(path);
    	}

    	// The previous entry's length is taken only now, after any cipher stream closed above has
    	// written its final block, so that block counts toward the previous entry.
    	if (entry != null) {
    		entry.end(bos.size());
    	}
    	// The new entry starts at the current absolute position, counted from the first header
    	// byte.
    	entry = new KabEntry(path, bos.size(), flags);
    	entry.setUser(user);
    	entry.setGroup(group);
    	entry.setPermissions((short)permissions);
    	directory.put(entry.getPath(), entry);
    	// Each encrypted entry gets a new CipherOutputStream over the same Cipher; closing the
    	// previous one ran doFinal, which resets the cipher for reuse. The NonClosingOutputStream
    	// wrapper stands between the cipher stream and out, which must stay open for later
    	// entries.
    	if (cipher != null && (flags & KabEntry.FLAG_ENCRYPTED) != 0) {
        	cos = new CipherOutputStream(new NonClosingOutputStream(out), cipher);
        }
    }
    
    /**
     * Drops only the directory record; bytes already written stay in the stream, and path must
     * match the normalized form that addEntry stored.
     */
    public void removeEntry(String path) {
    	directory.remove(path);
    }
 
    /**
     * Copies bytes from the input stream to the current KAB file entry.
     * Useful to otherwise tedious to copy entire files stored outside the KAB.
     * 
     * @param is the stream to copy from
     * @throws IOException if an error occurred writing to the stream
     */
    public void copy(InputStream is) throws IOException {
        // A null stream writes nothing; each chunk read goes through write, so the directory check
        // and encryption apply to it.
        if (is != null) {
	        byte[] buf = new byte[4096];
	        int cnt;
	        while ((cnt = is.read(buf)) > 0) {
	        	write(buf, 0, cnt);
	        }
        }
    }
    
    /* (non-Javadoc)
	 * @see java.io.FilterOutputStream#write(int)
	 */
    @Override
    public void write(int b) throws IOException {
    	// Writes to a directory entry fail; with no entry yet, bytes go straight after the header
    	// and belong to no entry.
    	if (entry != null && entry.isDir()) {
    		throw new IOException("Can't write to a directory entry");
    	}
    	// An encrypted entry's bytes go through cos, which writes ciphertext into out; otherwise
    	// they go directly to bos.
    	if (cos != null) {
    		cos.write(b);
    	} else {
    		out.write(b);
    	}
    }
    
    /* (non-Javadoc)
	 * @see java.io.FilterOutputStream#write(byte[], int, int)
	 */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
    	// Same checks and routing as the single-byte write.
    	if (entry != null && entry.isDir()) {
    		throw new IOException("Can't write to a directory entry");
    	}
    	if (cos != null) {
	    	cos.write(b, off, len);
    	} else {
    		out.write(b, off, len);
    	}
    }
    
    @Override
    public void close() throws IOException {
    	// The open cipher stream is closed first so its final block is in place before the last
    	// entry's length is taken.
    	if (cos != null) {
    		StreamUtil.close(cos);	// this does the flush
    		cos = null;
    	}
    	SymbolTableWriter symbolTable = new SymbolTableWriter();
    	if (entry != null) {
    		entry.end(bos.size());
    	}
    	
    	// Records follow in HashMap order, not in the order entries were added. Each is a
    	// path-length short, the path, offset and length ints, a flags byte (1 directory, 2
    	// encrypted) and user, group and permission shorts, 17 bytes plus the path, so bar1 takes
    	// 21.
    	int directoryStart = bos.size();
    	for (KabEntry entry:directory.values()) {
    		// apply any user, group and permission overrides via accessProvider
    		if (accessProvider != null) {
    			accessProvider.setAccess(entry);
    		}
    		
    		byte[] pathBytes = entry.getPath().getBytes(StandardCharsets.UTF_8);
    		bos.writeShort(pathBytes.length);
    		bos.write(pathBytes);
    		bos.writeInt(entry.getOffset());
    		bos.writeInt(entry.getLen());
    		int flags = 0;
    		flags |= entry.isDir() ? KabEntry.FLAG_DIR : 0;
    		flags |= entry.isEncrypted() ? KabEntry.FLAG_ENCRYPTED : 0;
    		bos.write(flags);
    		// User and group are stored as offsets into the symbol table; a null name becomes -1,
    		// and a name shared by many entries is stored once.
    		bos.writeShort(symbolTable.addSymbol(entry.getUser()));
    		bos.writeShort(symbolTable.addSymbol(entry.getGroup()));
    		bos.writeShort(entry.getPermissions());
    	}
    	int directoryLen = bos.size() - directoryStart;

    	// After the directory come the symbol table bytes, its length, the entry count, the
    	// directory length and the marker; the last four make up the 12 bytes just before the
    	// signature.
    	byte[] table = symbolTable.getBytes();
    	bos.write(table);
    	bos.writeShort(table.length);
    	bos.writeShort(directory.size());
    	bos.writeInt(directoryLen);
    	bos.writeInt(KabFile.TRAILER_MARKER);
    	flush();
    	// Clearing entry lets write(sig) pass the directory check even when the last entry was a
    	// directory.
    	entry = null;
    	try {
	    	// The signature covers the bytes written through bos since the constructor built the
	    	// chain; it is then written through the same chain after sign() has already produced
	    	// it.
	    	byte[] sig = signature.sign();
	    	write(sig);
	    	
    	} catch (Exception ex) {
    		throw new IOException("Failed to generate signature", ex);
    		
    	} finally {
    		// The underlying stream is closed even when signing fails.
    		super.close();
    	}
    }
}
