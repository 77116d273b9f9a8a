/*
 * Symmetric AES cipher derived from a password and a salt with PBKDF2: the derived bytes give
 * the key and a default IV, so the same constructor arguments give ciphers that read what the
 * other mode wrote.
 */
package com.ixsavex.kos.commons.util.crypto;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoEngine {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 1000;

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public CryptoEngine(String password, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 384 bits: a 256 bit key followed by a 128 bit IV
        byte[] derived = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 384)).getEncoded();
        key = new SecretKeySpec(Arrays.copyOfRange(derived, 0, 32), "AES");
        iv = new IvParameterSpec(Arrays.copyOfRange(derived, 32, 48));
    }

    /**
     * Returns a cipher in the given mode (Cipher.ENCRYPT_MODE or DECRYPT_MODE); null params use
     * the derived IV.
     */
    public Cipher getCipher(int mode, AlgorithmParameterSpec params) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, params != null ? params : iv);
        return cipher;
    }
}
