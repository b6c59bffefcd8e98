/*
 * Reads every license bucket and every managed license over one JDBC connection and turns them
 * into backup export records. exportAll loads all managed licenses once, then maps each bucket to
 * an export that carries the bucket's fields, the licenses whose bucket id equals the bucket's id,
 * its jfmc info with the service id as a formatted string, and its split data with the parent
 * named by identifier rather than by database id. Repositories come from factories, so the
 * package-private constructor can receive other ones; the connection-only constructor uses the
 * real repository constructors.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.backup.model.BucketExport;
import org.jalrenor.primitives.ServiceId;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class BucketExportRepository {
    private final RepositoryFactory<LicenseBucketRepository> licenseBucketRepositoryFactory;
    private final RepositoryFactory<ManagedLicenseRepository> managedLicenseRepositoryFactory;
    private final Connection connection;

    BucketExportRepository(Connection connection) {
        this(LicenseBucketRepository::new, ManagedLicenseRepository::new, connection);
    }

    public List<BucketExport> exportAll() {
        // Licenses are queried once for the whole export and then filtered in memory for each
        // bucket, not queried per bucket.
        List<ManagedLicense> allLicenses = managedLicenseRepositoryFactory.create(connection).findAll();
        LicenseBucketRepository licenseBucketRepository = licenseBucketRepositoryFactory.create(connection);
        return licenseBucketRepository.findAll().stream().map(b -> exportBucket(b, allLicenses, licenseBucketRepository))
            .collect(Collectors.toUnmodifiableList());
    }

    private BucketExport exportBucket(LicenseBucket licenseBucket, List<ManagedLicense> allLicenses, LicenseBucketRepository licenseBucketRepository) {
        // A bucket without jfmc info gives an empty Optional here, so the export's jfmcInfo is
        // null; a missing service id inside it is exported as a null string.
        Optional<LicenseBucket.JfmcInfo> jfmcInfoOpt = Optional.of(licenseBucket).map(LicenseBucket::getJfmcInfo);
        BucketExport.JfmcInfo jfmcInfo = jfmcInfoOpt.map(i -> new BucketExport.JfmcInfo(
            Optional.ofNullable(i.getServiceId()).map(ServiceId::getFormattedString).orElse(null), i.getUrl())
        ).orElse(null);

        Optional<LicenseBucket.SplitBucket> splitBucketOpt = Optional.of(licenseBucket).map(LicenseBucket::getSplitBucket);
        // The parent is stored by identifier so it can be resolved again on import. If no bucket
        // row matches the parent id, the parent identifier is exported as null.
        BucketExport.SplitBucket splitBucket = splitBucketOpt.map(s ->
            new BucketExport.SplitBucket(getParentIdentifier(s.getParentId(), licenseBucketRepository).orElse(null), s.getBucketKey())
        ).orElse(null);

        return BucketExport.builder()
            .name(licenseBucket.getName())
            .identifier(licenseBucket.getIdentifier())
            .identifierIndex(licenseBucket.getIdentifierIndex())
            .issuedDate(licenseBucket.getIssuedDate())
            .productId(licenseBucket.getProductId())
            .productName(licenseBucket.getProductName())
            .validDate(licenseBucket.getValidDate())
            .subject(licenseBucket.getSubject())
            .quantity(licenseBucket.getQuantity())
            .signature(licenseBucket.getSignature())
            .licenseType(licenseBucket.getLicenseType())
            .pipelineExecutionNodes(licenseBucket.getPipelineExecutionNodes())
            .projectQuantity(licenseBucket.getProjectQuantity())
            .jfmcInfo(jfmcInfo)
            .splitBucket(splitBucket)
            .licenses(getLicenses(licenseBucket, allLicenses))
            .build();
    }

    private Optional<String> getParentIdentifier(EntityId parentId, LicenseBucketRepository licenseBucketRepository) {
        // A split bucket with no parent id fails here with NullPointerException, which ends the
        // whole exportAll call.
        Objects.requireNonNull(parentId);
        return licenseBucketRepository.findById(parentId.getImpl()).map(LicenseBucket::getIdentifier);
    }

    private List<BucketExport.ManagedLicense> getLicenses(LicenseBucket licenseBucket, List<ManagedLicense> allLicenses) {
        // Scans the full license list once for each bucket. The state goes out as its enum name,
        // which the import turns back with valueOf.
        return allLicenses.stream()
            .filter(l -> licenseBucket.getId().equals(l.getBucketId()))
            .map(l -> BucketExport.ManagedLicense.builder().hash(l.getLicenseHash()).key(l.getLicenseKey())
                .instanceName(l.getInstanceName())
                .state(l.getState().name())
                .build()
            ).collect(Collectors.toUnmodifiableList());
    }
}
