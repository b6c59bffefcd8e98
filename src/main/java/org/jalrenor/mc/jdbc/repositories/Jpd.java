package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Data;

/**
 * A row of mc_jpd; {@link JpdRepository#create} sets its id.
 */
@Data
@Builder
public class Jpd {
    private long jpdId;
    private String name;
    private String url;
    private String hash;
    /**
     * Boxed so that a NULL saas column stays null instead of becoming false.
     */
    private Boolean saas;
    private boolean legacy;
    private JpdLocation jpdLocation;
}
