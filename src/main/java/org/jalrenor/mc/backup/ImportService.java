/*
 * Reads import.json from a backup directory, decrypts it with the key in backup.key, finds its
 * version, checks it against that version's schema, deserializes a BackupWrapper and hands it to
 * the import facade. Cluster events announcing the change are submitted once importAll returns.
 * Bad input, such as a missing file or key, an unknown version, a schema mismatch or
 * undeserializable JSON, is an ImportException. I/O errors and any other exception, including
 * failures inside importAll, become UnrecoverableImportException.
 */
package org.jalrenor.mc.backup;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.everit.json.schema.ValidationException;
import org.jalrenor.mc.backup.model.BackupWrapper;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.events.ImportPerformed;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repositories.ImportFacade;

/**
 * Import migratable config export into mc db with {@link ImportService#importFrom(Path)}
 */
@Slf4j
public class ImportService {

    private static final String IMPORT_FILE_NAME = "import.json";

    private final ImportFacade importFacade;
    private final ClusterEventBus clusterEventBus;
    private final BackupEncryptor backupEncryptor;

    @Inject
    public ImportService(BackupEncryptor backupEncryptor, ImportFacade importFacade, ClusterEventBus clusterEventBus) {
        this.backupEncryptor = backupEncryptor;
        this.importFacade = importFacade;
        this.clusterEventBus = clusterEventBus;
    }

    /**
     * Reads the full migratable config file expected to be in the backup {@code dir}.
     *
     * @param backupDir directory for the backup file
     * @throws ImportException            to signal that an error occurred importing (wrong parameters)
     * @throws UnrecoverableImportException to signal an import error after which the server will be in an undefined config state
     */
    public void importFrom(Path backupDir) throws ImportException {
        log.info("Importing mc server config and data from dir: {}", backupDir);
        // Declared outside the try so the ValidationException handler can report the version the
        // payload was checked against.
        BackupMigratableConfigVersion version = null;

        File importFile = backupDir.resolve(IMPORT_FILE_NAME).toFile();

        // Checked up front so a missing file is an ImportException rather than a
        // FileNotFoundException, which the IOException handler would make unrecoverable.
        if (!importFile.exists() || !importFile.canRead()) {
            throw new ImportException(String.format("Import file not found or unreadable at %s", importFile.toPath()));
        }

        try (FileInputStream fileInputStream = new FileInputStream(importFile)) {
            // A missing or unreadable backup.key throws ImportException here, which its own
            // handler rethrows unchanged.
            InputStream decryptedInput = backupEncryptor.decryptInput(BackupKeyStorage.getBackupKey(backupDir), fileInputStream);

            // The whole plaintext is kept as one string because it is read three times: for the
            // version, for schema validation and for deserialization.
            String decryptedJson = IOUtils.toString(decryptedInput, StandardCharsets.UTF_8);
            version = ConfigVersionParser.getVersion(decryptedJson);

            new ExportSchemaValidator(version).validate(decryptedJson);

            final BackupWrapper backupWrapper = ObjectMappers.objectMapper().readValue(decryptedJson, BackupWrapper.class);
            importFacade.importAll(backupWrapper);
            // Reached only after importAll returns normally, so a failed import submits no events.
            clusterEventBus.submit(JpdsChanged.INSTANCE);
            clusterEventBus.submit(new ImportPerformed());
            log.info("Mc server config and data imported from dir: {}", backupDir);

        } catch (JsonProcessingException ex) {
            // JsonProcessingException extends IOException, so this handler must stay before the
            // IOException one to keep deserialization errors recoverable.
            throw new ImportException("Error while trying to deserialize import", ex);
        } catch (IOException e) {
            throw new UnrecoverableImportException("Could not decrypt from backup dir " + backupDir, e);
        } catch (ValidationException e) {
            // The version is parsed before validation runs, so it is set whenever a
            // ValidationException arrives here.
            assert version != null;

            throw new ImportException(String.format("Backup %s does not comply to expected JSON format (version=%s)", backupDir, version.getVersionString()), e);
        } catch (ImportException e) {
            // Rethrown as is so the catch-all below does not turn input errors into unrecoverable
            // ones.
            throw e;
        } catch (Exception ex) {
            throw new UnrecoverableImportException("Error while trying to import in db", ex);

        }
    }

}
