package org.jalrenor.mc.backup.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable export record for one JPD with its location and tags, as written into a backup.
 */
@Value
@Builder
public class JpdExport {
    String name;
    String url;
    String hash;
    boolean saas;
    boolean legacy;
    /**
     * Location values are carried as they are.
     */
    JpdLocation location;
    /**
     * Tag values only, not tag row ids.
     */
    List<String> tags;

    @Value
    @Builder
    public static class JpdLocation {
        double latitude;
        double longitude;
        String country;
        String city;
    }
}
