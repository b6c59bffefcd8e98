package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DatabaseJobRunner {

    /**
     * Runs the job on one connection in one transaction: commits when it returns, rolls back and
     * rethrows, unchecked, when it fails.
     */
    public void runJobInTransaction(DataSource dataSource, DatabaseWriteJob job) {
        try (Connection connection = dataSource.getConnection()) {
            // Auto-commit is off so the job's writes become visible only at commit.
            connection.setAutoCommit(false);
            try {
                job.getMain().run(connection);
                connection.commit();
            } catch (Exception e) {
                log.warn("Job '{}' failed, rolling back", job.getName());
                // If the rollback itself fails, its SQLException replaces the job's failure and
                // ends as UnrecoverableRepositoryException below.
                connection.rollback();
                // Runtime failures pass through unchanged. Checked ones, such as duplicate key or
                // deadlock, come back wrapped in IllegalStateException.
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException("Job '" + job.getName() + "' failed", e);
            }
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }
}
