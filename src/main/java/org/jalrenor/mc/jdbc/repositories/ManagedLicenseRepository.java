/*
 * Lists and inserts mc_managed_license rows on the caller's connection. The state is stored as the
 * enum constant's name and read back with valueOf.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

public class ManagedLicenseRepository {
    private final JdbcOperations jdbcOperations;

    public ManagedLicenseRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    public List<ManagedLicense> findAll() {
        // Ordered by bucket, then hash, for a stable listing. A state text that is no constant
        // makes valueOf throw IllegalArgumentException, which the row mapper passes through
        // unchanged.
        return jdbcOperations.queryMany("SELECT bucket_id, instance_name, license_hash, license_key, state FROM mc_managed_license"
                + " ORDER BY bucket_id, license_hash", SqlParameters.emptySqlParameters(),
            rs -> ManagedLicense.builder()
                .bucketId(new EntityId(rs.getLong("bucket_id")))
                .instanceName(rs.getString("instance_name"))
                .licenseHash(rs.getString("license_hash"))
                .licenseKey(rs.getString("license_key"))
                .state(ManagedLicense.ManagedLicenseState.valueOf(rs.getString("state")))
                .build());
    }

    public void create(ManagedLicense license) throws DuplicateKeyException, TransactionDeadlockException {
        // bucketId and state must be non-null. Because bucketId comes from a created bucket,
        // buckets are inserted first.
        jdbcOperations.insert("INSERT INTO mc_managed_license (bucket_id, instance_name, license_hash, license_key, state) VALUES (?, ?, ?, ?, ?)",
            SqlParameters.of(license.getBucketId().getImpl(), license.getInstanceName(), license.getLicenseHash(),
                license.getLicenseKey(), license.getState().name()));
    }
}
