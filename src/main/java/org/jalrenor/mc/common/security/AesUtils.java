/*
 * Turns plain streams into encrypting and decrypting ones with one shared key. Whatever
 * createCipherOutputStream writes, IV first and then ciphertext, is the exact layout
 * createCipherInputStream expects.
 */
package org.jalrenor.mc.common.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC streams keyed by a Base64 key string. Each encrypted stream starts with its own random
 * IV, which decryption reads back before the data.
 */
public class AesUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * 16 bytes is the AES block size, which is the IV length that CBC requires.
     */
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public AesUtils(String key) {
        // The decoded key length selects AES-128, AES-192 or AES-256 (16, 24 or 32 bytes). Any
        // other length fails later, at cipher init.
        this.key = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
    }

    public OutputStream createCipherOutputStream(OutputStream outputStream) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per stream means the same plaintext encrypts differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // The IV is written unencrypted, before the wrapper exists, so it precedes the ciphertext.
        // The caller must close the returned stream to flush the final padded block.
        outputStream.write(iv);
        return new CipherOutputStream(outputStream, cipher);
    }

    public InputStream createCipherInputStream(InputStream inputStream) throws GeneralSecurityException, IOException {
        // At a truncated stream this reads fewer than 16 bytes, and init then rejects the IV.
        byte[] iv = inputStream.readNBytes(IV_LENGTH);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return new CipherInputStream(inputStream, cipher);
    }
}
