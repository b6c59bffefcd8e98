package org.jalrenor.security.crypto;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;

import lombok.experimental.UtilityClass;

/**
 * Stand-in for the platform's crypto library: makes AES keys, written as Base64.
 */
@UtilityClass
public class JFrogCryptoHelper {

    /**
     * @return a new random 128-bit AES key
     */
    public static String generateAES128SymKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }
}
