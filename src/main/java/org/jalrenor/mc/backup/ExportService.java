/*
 * Writes the server's export data as encrypted JSON into a backup directory: the facade gathers a
 * BackupWrapper, a new key is generated and stored as backup.key beside it, and Jackson serializes
 * the wrapper through the encrypting stream into export.json.
 */
package org.jalrenor.mc.backup;

import jakarta.inject.Inject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.backup.model.BackupWrapper;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.jdbc.repositories.ExportFacade;

/**
 * Create export bundle in {@link ExportService#exportInto(Path)}
 */
@Slf4j
public class ExportService {

    private static final String EXPORT_FILE_NAME = "export.json";

    private final ExportFacade exportFacade;
    private final BackupEncryptor backupEncryptor;

    @Inject
    public ExportService(BackupEncryptor backupEncryptor, ExportFacade exportFacade) {
        this.backupEncryptor = backupEncryptor;
        this.exportFacade = exportFacade;
    }

    /**
     * Export mc server config and data to backup path
     *
     * @param backupDir root directory for backup
     * @throws ExportException if an exception occurs during export
     */
    public void exportInto(Path backupDir) throws ExportException {
        log.info("Exporting mc server config and data to dir: {}", backupDir);
        try {
            final BackupWrapper wrapper = exportFacade.getExportData();

            // The key file is written while the resources open, before any data, so a failed
            // export can still leave a new backup.key in place of an earlier one; resources close
            // in reverse order, so the encrypting stream closes before the file stream beneath it.
            try (
                    OutputStream fileOutputStream = new FileOutputStream(backupDir.resolve(EXPORT_FILE_NAME).toFile());
                    OutputStream cypheredOutputStream = backupEncryptor.encryptOutput(BackupKeyStorage.createBackupKey(backupDir), fileOutputStream)
            ) {
                ObjectMappers.objectMapper().writeValue(cypheredOutputStream, wrapper);
            }
            log.info("Mc server config and data exported to dir: {}", backupDir);

        } catch (IOException ex) {
            // Covers failures from opening the file, writing the key, encryption and serialization
            // alike.
            throw new ExportException("An exception occurred during export writing", ex);
        }
    }

}
