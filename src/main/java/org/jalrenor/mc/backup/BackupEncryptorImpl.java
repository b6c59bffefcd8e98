/*
 * Wraps streams in AES encryption or decryption keyed by the backup key, building a new AesUtils
 * on every call and turning crypto failures into IOException, which the export and import services
 * already handle.
 */
package org.jalrenor.mc.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.jalrenor.mc.common.security.AesUtils;

public class BackupEncryptorImpl implements BackupEncryptor {

    @Override
    public OutputStream encryptOutput(String backupKey, OutputStream outputStream) throws IOException {
        try {
            return new AesUtils(backupKey).createCipherOutputStream(outputStream);
        } catch (GeneralSecurityException e) {
            throw new IOException("Encryption issue", e);
        }
    }

    @Override
    public InputStream decryptInput(String backupKey, InputStream inputStream) throws IOException {
        // Unlike encryptOutput, this catches any exception, runtime ones included, so callers only
        // ever see an IOException.
        try {
            return new AesUtils(backupKey).createCipherInputStream(inputStream);
        } catch (Exception e) {
            throw new IOException("Error while decrypting", e);
        }
    }

}
