/*
 * Immutable, JSON-creatable container for a backup: a version tag plus lists of exported jpds,
 * buckets and tokens.
 */
package org.jalrenor.mc.backup.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(onConstructor = @__(@JsonCreator))
public class BackupWrapper {
    String version;
    List<JpdExport> jpds;
    List<BucketExport> buckets;
    List<TokenExport> tokens;

    /**
     * Version tag for the current format, stored as a string.
     */
    public static final String CURRENT_VERSION = "1";
}
