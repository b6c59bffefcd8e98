/*
 * Mutable mirror of an mc_license_bucket row. The repository sets splitBucket to null when
 * parent_id is NULL, and jfmcInfo to null when both JFMC columns are NULL.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Data;
import lombok.Value;

import org.jalrenor.primitives.ServiceId;

/**
 * A row of mc_license_bucket; {@link LicenseBucketRepository#create} sets its id.
 */
@Data
@Builder
public class LicenseBucket {
    /**
     * Null until LicenseBucketRepository.create stores the generated id.
     */
    private EntityId id;
    private String identifier;
    private String name;
    private String licenseType;
    private String issuedDate;
    private String productId;
    private String productName;
    private int quantity;
    private String signature;
    private int pipelineExecutionNodes;
    private String projectQuantity;
    private String validDate;
    private int identifierIndex;
    private String subject;
    private SplitBucket splitBucket;
    private JfmcInfo jfmcInfo;

    /**
     * Set on a bucket split off another one.
     */
    @Value
    @Builder
    public static class SplitBucket {
        /**
         * Stored as parent_id, so the parent must already have its id.
         */
        EntityId parentId;
        String bucketKey;
    }

    @Value
    @Builder
    public static class JfmcInfo {
        ServiceId serviceId;
        String url;
    }
}
