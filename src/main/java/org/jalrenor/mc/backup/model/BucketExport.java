package org.jalrenor.mc.backup.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable export record for one license bucket with its managed licenses. A split bucket names
 * its parent by identifier.
 */
@Value
@Builder
public class BucketExport {
    String name;
    String identifier;
    int identifierIndex;
    String issuedDate;
    String productId;
    String productName;
    String validDate;
    String subject;
    int quantity;
    String signature;
    String licenseType;
    int pipelineExecutionNodes;
    String projectQuantity;
    /**
     * Null when the bucket has neither a service id nor a url.
     */
    JfmcInfo jfmcInfo;
    /**
     * Null unless the bucket was split off another. The parent is named by identifier because row
     * ids are not written into the export.
     */
    SplitBucket splitBucket;
    List<ManagedLicense> licenses;

    @Value
    public static class JfmcInfo {
        String serviceId;
        String url;
    }

    @Value
    public static class SplitBucket {
        String parentIdentifier;
        String key;
    }

    @Value
    @Builder
    public static class ManagedLicense {
        String hash;
        String key;
        String instanceName;
        String state;
    }
}
