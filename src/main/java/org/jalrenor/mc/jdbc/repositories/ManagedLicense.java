package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

/**
 * A license of a bucket, handed to one instance.
 */
@Value
@Builder
public class ManagedLicense {
    EntityId bucketId;
    String instanceName;
    String licenseHash;
    String licenseKey;
    /**
     * Stored by constant name, so renaming a constant breaks reading the rows already stored.
     */
    ManagedLicenseState state;

    public enum ManagedLicenseState {
        ATTACHED,
        DETACHED
    }
}
