/*
 * Builds a repository on the given connection, so it joins that transaction.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

@FunctionalInterface
public interface RepositoryFactory<T> {
    T create(Connection connection);
}
