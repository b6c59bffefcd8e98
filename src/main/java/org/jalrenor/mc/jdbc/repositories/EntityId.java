package org.jalrenor.mc.jdbc.repositories;

import lombok.Value;

/**
 * The id of a row; {@link #getImpl()} is its value in the database.
 */
@Value
public class EntityId {
    /**
     * Value class, so two ids holding the same number are equal.
     */
    long impl;
}
