package org.jalrenor.mc.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Both directions take the same backup key string, so a bundle written through encryptOutput can
 * only be read back by decryptInput with that exact key.
 */
public interface BackupEncryptor {

    /**
     * Get an encrypting {@link OutputStream} for the given backup key
     *
     * @param backupKey    key used for encryption
     * @param outputStream ultimate destination to which encrypted data is sent
     * @return encrypting {@link OutputStream}
     * @throws IOException issue preventing encryption
     */
    OutputStream encryptOutput(String backupKey, OutputStream outputStream) throws IOException;

    /**
     * Get a decrypting {@link InputStream} for the given backup key
     *
     * @param backupKey  key used to decrypt content
     * @param inputStream source of encrypted content
     * @return decrypting {@link InputStream}
     * @throws IOException issue preventing decryption
     */
    InputStream decryptInput(String backupKey, InputStream inputStream) throws IOException;
}
