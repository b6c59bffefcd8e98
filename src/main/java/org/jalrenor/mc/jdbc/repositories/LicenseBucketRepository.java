/*
 * Reads, inserts and deletes all mc_license_bucket rows on the caller's connection through
 * JdbcOperations. toBucket folds parent_id and bucket_key into a SplitBucket, and the two JFMC
 * columns into a JfmcInfo. create reverses this, writing absent parts as NULLs. Ids come back
 * through RETURNING, so a parent bucket must be created before any split child that refers to its
 * EntityId.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.jalrenor.primitives.ServiceId;

public class LicenseBucketRepository {
    /**
     * Seventeen names, matching the seventeen ? of create's VALUES one for one.
     */
    private static final String COLUMNS = "identifier, parent_id, bucket_key, name, identifier_index, issued_date, product_id, product_name,"
        + " valid_date, subject, quantity, signature, license_type, pipeline_execution_nodes, project_quantity, jfmc_service_id, jfmc_url";
    /**
     * id is selected first, on top of COLUMNS, because only reads need it.
     */
    private static final String SELECT = "SELECT id, " + COLUMNS + " FROM mc_license_bucket";

    private final JdbcOperations jdbcOperations;

    public LicenseBucketRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    public List<LicenseBucket> findAll() {
        return jdbcOperations.queryMany(SELECT + " ORDER BY id", SqlParameters.emptySqlParameters(), LicenseBucketRepository::toBucket);
    }

    public Optional<LicenseBucket> findById(long id) {
        // An empty Optional when no row has this id.
        return jdbcOperations.queryOne(SELECT + " WHERE id = ?", SqlParameters.of(id), LicenseBucketRepository::toBucket);
    }

    public Optional<LicenseBucket> findByIdentifier(String identifier) {
        // If several rows share the identifier, the first row returned wins.
        return jdbcOperations.queryOne(SELECT + " WHERE identifier = ?", SqlParameters.of(identifier), LicenseBucketRepository::toBucket);
    }

    public void create(LicenseBucket bucket) throws DuplicateKeyException, TransactionDeadlockException {
        LicenseBucket.SplitBucket split = bucket.getSplitBucket();
        LicenseBucket.JfmcInfo jfmcInfo = bucket.getJfmcInfo();
        // Stays null when the bucket has no JfmcInfo, so the jfmc_service_id column gets NULL.
        ServiceId serviceId = jfmcInfo == null ? null : jfmcInfo.getServiceId();
        // With RETURNING, insert gives back the generated id instead of a row count.
        long id = jdbcOperations.insert("INSERT INTO mc_license_bucket (" + COLUMNS + ")"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id",
            SqlParameters.of(bucket.getIdentifier(),
                split == null ? null : split.getParentId().getImpl(), split == null ? null : split.getBucketKey(),
                bucket.getName(), bucket.getIdentifierIndex(), bucket.getIssuedDate(), bucket.getProductId(),
                bucket.getProductName(), bucket.getValidDate(), bucket.getSubject(), bucket.getQuantity(), bucket.getSignature(),
                bucket.getLicenseType(), bucket.getPipelineExecutionNodes(), bucket.getProjectQuantity(),
                serviceId == null ? null : serviceId.getFormattedString(), jfmcInfo == null ? null : jfmcInfo.getUrl()));
        bucket.setId(new EntityId(id));
    }

    /**
     * Deletes every bucket; their managed licenses go with them.
     */
    public void deleteAll() throws IntegrityViolationException, TransactionDeadlockException {
        // Leaves the removal of managed licenses to the database. Any 23xxx failure surfaces as
        // IntegrityViolationException, and the delete happens in the caller's transaction.
        jdbcOperations.deleteMany("DELETE FROM mc_license_bucket", SqlParameters.emptySqlParameters());
    }

    private static LicenseBucket toBucket(ResultSet rs) throws SQLException {
        // getObject with Long keeps a NULL parent_id as null instead of 0. A null parent means the
        // bucket is not split.
        Long parentId = rs.getObject("parent_id", Long.class);
        String serviceId = rs.getString("jfmc_service_id");
        String jfmcUrl = rs.getString("jfmc_url");
        // A JfmcInfo is built when either JFMC column is set. A row with only a URL still gets
        // one.
        return LicenseBucket.builder()
            .id(new EntityId(rs.getLong("id")))
            .identifier(rs.getString("identifier"))
            .name(rs.getString("name"))
            .licenseType(rs.getString("license_type"))
            .issuedDate(rs.getString("issued_date"))
            .productId(rs.getString("product_id"))
            .productName(rs.getString("product_name"))
            .quantity(rs.getInt("quantity"))
            .signature(rs.getString("signature"))
            .pipelineExecutionNodes(rs.getInt("pipeline_execution_nodes"))
            .projectQuantity(rs.getString("project_quantity"))
            .validDate(rs.getString("valid_date"))
            .identifierIndex(rs.getInt("identifier_index"))
            .subject(rs.getString("subject"))
            .splitBucket(parentId == null ? null
                : LicenseBucket.SplitBucket.builder().parentId(new EntityId(parentId)).bucketKey(rs.getString("bucket_key")).build())
            .jfmcInfo(serviceId == null && jfmcUrl == null ? null
                : LicenseBucket.JfmcInfo.builder().serviceId(ServiceId.of(serviceId)).url(jfmcUrl).build())
            .build();
    }
}
