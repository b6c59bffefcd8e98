/*
 * Builds a repository on a caller's connection that also needs new ids.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

@FunctionalInterface
public interface IdGeneratingRepositoryFactory<T> {
    T create(Connection connection, IdGenerator idGenerator);
}
