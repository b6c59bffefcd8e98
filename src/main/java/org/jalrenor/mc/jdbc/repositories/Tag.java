package org.jalrenor.mc.jdbc.repositories;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * A row of mc_tag; {@link TagRepository#create} sets its id.
 */
@Data
@Builder
@AllArgsConstructor
public class Tag {
    /**
     * Boxed: null until create sets it.
     */
    private Long id;
    private String value;
}
