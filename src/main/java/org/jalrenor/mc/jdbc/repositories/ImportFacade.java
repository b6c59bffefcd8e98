/*
 * Restores a backup by replacing JPDs, tokens and buckets in one database job that
 * DatabaseJobRunner runs in a transaction. For each kind, the existing rows are deleted through
 * the import repository's cleanUp and then every exported record is imported, in the order JPDs,
 * tokens, buckets. Failures use the RETHROW handler. Buckets are imported in two passes so that a
 * split bucket's parent is normally stored before the split bucket looks it up.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.jalrenor.mc.jdbc.repositories.DatabaseWriteJob.FailureHandler.RETHROW;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.backup.model.BackupWrapper;
import org.jalrenor.mc.backup.model.BucketExport;
import org.jalrenor.mc.backup.model.JpdExport;
import org.jalrenor.mc.backup.model.TokenExport;
import org.jalrenor.primitives.JpdIdSupplier;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ImportFacade {

    /**
     * Set through the package-private constructor; the injected public constructor creates a new
     * runner itself.
     */
    private final DatabaseJobRunner databaseJobRunner;
    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final JpdIdSupplier localJpdIdSupplier;

    @Inject
    public ImportFacade(DataSource dataSource, IdGenerator idGenerator, JpdIdSupplier localJpdIdSupplier) {
        this(new DatabaseJobRunner(), dataSource, idGenerator, localJpdIdSupplier);
    }

    public void importAll(BackupWrapper backupWrapper) {
        // The three sections share the single connection the runner passes to main, so they belong
        // to the same transaction.
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
            .name("Import all")
            .main(connection -> saveAll(connection, backupWrapper))
            .failureHandler(RETHROW)
            .build());
    }

    private void saveAll(Connection connection, BackupWrapper backupWrapper)
        throws DuplicateKeyException, IntegrityViolationException,
        TransactionDeadlockException {
        saveJpds(connection, backupWrapper);
        saveTokens(connection, backupWrapper);
        saveBuckets(connection, backupWrapper);
    }

    private void saveBuckets(Connection connection, BackupWrapper backupWrapper)
        throws IntegrityViolationException, DuplicateKeyException,
        TransactionDeadlockException {
        BucketImportRepository bucketImportRepository = new BucketImportRepository(connection);
        // Clears buckets first, because importBucket skips any identifier that is already present.
        bucketImportRepository.cleanUp();
        // import parent buckets first
        for (BucketExport bucket : backupWrapper.getBuckets().stream().filter(b -> b.getSplitBucket() == null)
            .collect(Collectors.toList())) {
            bucketImportRepository.importBucket(bucket);
        }
        // Second pass, for split buckets in list order. A split bucket whose parent is itself
        // split needs that parent earlier in the list: for [A plain, C split of B, B split of A],
        // C fails because B is not stored yet.
        for (BucketExport bucket : backupWrapper.getBuckets().stream().filter(b -> b.getSplitBucket() != null)
            .collect(Collectors.toList())) {
            bucketImportRepository.importBucket(bucket);
        }
    }

    private void saveTokens(Connection connection, BackupWrapper backupWrapper)
        throws DuplicateKeyException, IntegrityViolationException,
        TransactionDeadlockException {
        TokenImportRepository tokenImportRepository = new TokenImportRepository(connection);
        // Existing tokens are removed so that the backup's tokens replace them instead of adding
        // to them.
        tokenImportRepository.cleanUp();
        for (TokenExport token : backupWrapper.getTokens()) {
            tokenImportRepository.importToken(token);
        }
    }

    private void saveJpds(Connection connection, BackupWrapper backupWrapper)
        throws DuplicateKeyException, IntegrityViolationException,
        TransactionDeadlockException {
        JpdImportRepository jpdImportRepository = new JpdImportRepository(connection, localJpdIdSupplier, idGenerator);
        jpdImportRepository.cleanUp();
        for (JpdExport jpd : backupWrapper.getJpds()) {
            jpdImportRepository.importJpd(jpd);
        }
    }
}
