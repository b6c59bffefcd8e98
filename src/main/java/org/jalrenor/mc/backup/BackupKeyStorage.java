package org.jalrenor.mc.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.security.crypto.JFrogCryptoHelper;

@UtilityClass
@Slf4j
final class BackupKeyStorage {

    private static final String BACKUP_KEY_FILENAME = "backup.key";

    /**
     * @param backupDir backup directory
     * @return newly generated backup key
     * @throws IOException if an I/O error occurs writing the backup key file
     */
    static String createBackupKey(Path backupDir) throws IOException {
        // The key file lives next to the export file in the same directory, and both are needed to
        // decrypt later.
        Path backupKeyPath = getBackupKeyPath(backupDir);
        log.debug("Creating backup key to: {}", backupKeyPath);
        // Each call yields a new key, so every export gets its own key and a bundle is readable
        // only with the key written beside it.
        final String secret = JFrogCryptoHelper.generateAES128SymKey();
        // Files.write overwrites an existing backup.key, so exporting twice into one directory
        // replaces the earlier key and orphans any earlier export.json encrypted with it.
        Files.write(backupKeyPath, secret.getBytes());
        return secret;
    }

    /**
     * @param backupDir backup directory
     * @return backup key read from the backup key file
     * @throws ImportException if the backup key file is not found or unreadable
     * @throws IOException     if an I/O error occurs reading the backup key file
     */
    static String getBackupKey(Path backupDir) throws ImportException, IOException {
        Path backupKeyPath = getBackupKeyPath(backupDir);

        // A missing or unreadable key is reported as an ImportException rather than an I/O error.
        if (backupKeyPath.toFile().exists() && backupKeyPath.toFile().canRead()) {
            // The file is read whole, so trailing bytes such as a newline become part of the key.
            return Files.readString(backupKeyPath);
        } else {
            throw new ImportException(String.format("Backup key not found or unreadable at %s", backupKeyPath));
        }
    }


    private static Path getBackupKeyPath(Path backupDir) {
        return backupDir.resolve(BACKUP_KEY_FILENAME);
    }

}
