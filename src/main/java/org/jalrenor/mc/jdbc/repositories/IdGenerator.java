package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;

/**
 * New unique JPD ids from the database sequence mc_jpd_id_seq, on a connection of its own: a
 * sequence ignores transactions, so an id is never handed out twice.
 */
@AllArgsConstructor
public class IdGenerator {
    private final DataSource dataSource;

    public long nextId() {
        // Each call borrows and closes its own connection, so the caller's transaction never holds
        // it. An insert that is rolled back leaves a gap in the ids.
        try (Connection connection = dataSource.getConnection()) {
            return new JdbcOperations(connection)
                .queryOne("SELECT nextval('mc_jpd_id_seq')", SqlParameters.emptySqlParameters(), rs -> rs.getLong(1))
                .orElseThrow();
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }
}
