/*
 * Recreates license buckets and their managed licenses from backup export records on one JDBC
 * connection. importBucket skips a bucket whose identifier already exists; otherwise it builds a
 * LicenseBucket, resolves a split bucket's parent identifier to the stored parent's id, creates
 * the row, and then creates each exported license against the new bucket's id. A split bucket can
 * only be imported after its parent, so callers import buckets without split data first. cleanUp
 * deletes all buckets so that nothing is skipped as already present.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.backup.model.BucketExport;
import org.jalrenor.primitives.ServiceId;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
public class BucketImportRepository {
    private final RepositoryFactory<LicenseBucketRepository> licenseBucketRepositoryFactory;
    private final RepositoryFactory<ManagedLicenseRepository> managedLicenseRepositoryFactory;
    private final Connection connection;

    BucketImportRepository(Connection connection) {
        this(LicenseBucketRepository::new, ManagedLicenseRepository::new, connection);
    }

    void importBucket(BucketExport bucketExport)
        throws DuplicateKeyException, IntegrityViolationException,
        TransactionDeadlockException {
        log.info("Importing Bucket {}", bucketExport.getIdentifier());
        LicenseBucketRepository licenseBucketRepository = licenseBucketRepositoryFactory.create(connection);
        // An existing identifier makes the whole call a no-op, licenses included, so importing the
        // same bucket twice adds nothing.
        Optional<LicenseBucket> bucketOpt = licenseBucketRepository.findByIdentifier(bucketExport.getIdentifier());
        if (bucketOpt.isPresent()) {
            log.info("Bucket {} already exists, skipping", bucketExport.getIdentifier());
            return;
        }
        LicenseBucket licenseBucket = LicenseBucket.builder()
            .identifier(bucketExport.getIdentifier())
            .name(bucketExport.getName())
            .licenseType(bucketExport.getLicenseType())
            .issuedDate(bucketExport.getIssuedDate())
            .productId(bucketExport.getProductId())
            .productName(bucketExport.getProductName())
            .quantity(bucketExport.getQuantity())
            .signature(bucketExport.getSignature())
            .pipelineExecutionNodes(bucketExport.getPipelineExecutionNodes())
            .projectQuantity(Optional.ofNullable(bucketExport.getProjectQuantity()).orElse("0"))
            .validDate(bucketExport.getValidDate())
            .identifierIndex(bucketExport.getIdentifierIndex())
            .subject(bucketExport.getSubject())
            .splitBucket(Optional.ofNullable(bucketExport.getSplitBucket())
                .map(s -> LicenseBucket.SplitBucket.builder()
                    .parentId(getParentId(licenseBucketRepository, s.getParentIdentifier()))
                    .bucketKey(s.getKey()).build())
                .orElse(null)
            ).jfmcInfo(Optional.ofNullable(bucketExport.getJfmcInfo())
                            .map(i -> LicenseBucket.JfmcInfo.builder()
                                 .serviceId(ServiceId.of(i.getServiceId()))
                                 .url(i.getUrl()).build())
                            .orElse(null))
             .build();
        // The id passed on next is read from this same object after create, so the licenses are
        // linked only if create sets that id.
        licenseBucketRepository.create(licenseBucket);
        importLicenses(licenseBucket.getId(), bucketExport, connection);
    }

    /**
     * Resolves the parent by identifier. It throws IllegalStateException when no bucket matches,
     * rather than storing a split bucket without a parent. A null identifier fails with
     * NullPointerException.
     */
    private EntityId getParentId(LicenseBucketRepository licenseBucketRepository, String parentIdentifier) {
        Objects.requireNonNull(parentIdentifier);
        Optional<EntityId> id = licenseBucketRepository.findByIdentifier(parentIdentifier).map(LicenseBucket::getId);
        if (id.isEmpty()) {
            throw new IllegalStateException(MessageFormat.format("Could not find parent bucket with identifier {0}", parentIdentifier));
        }
        return id.get();
    }

    private void importLicenses(EntityId bucketId, BucketExport bucketExport, Connection connection)
        throws IntegrityViolationException, DuplicateKeyException,
        TransactionDeadlockException {
        ManagedLicenseRepository managedLicenseRepository = managedLicenseRepositoryFactory.create(connection);
        for (BucketExport.ManagedLicense license : bucketExport.getLicenses()) {
            // valueOf throws IllegalArgumentException for a state name that ManagedLicenseState
            // lacks, which stops the import of the remaining licenses.
            managedLicenseRepository.create(ManagedLicense.builder()
                        .bucketId(bucketId)
                        .instanceName(license.getInstanceName())
                        .licenseHash(license.getHash())
                        .licenseKey(license.getKey())
                        .state(ManagedLicense.ManagedLicenseState.valueOf(license.getState()))
                    .build());
        }
    }

    /**
     * Deleting every bucket first lets the backup's buckets replace the current ones. Without
     * this, importBucket would skip any bucket whose identifier already exists.
     */
    public void cleanUp()
        throws IntegrityViolationException, TransactionDeadlockException {
        log.info("Cleaning up bucket before import");
        LicenseBucketRepository licenseBucketRepository = licenseBucketRepositoryFactory.create(connection);
        licenseBucketRepository.deleteAll();
    }
}
