/*
 * Reads a JPD's tag values and links tags to it through the mc_jpd_tag join table on the caller's
 * connection. The tags must already have ids, as TagRepository.create gives them.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

public class JpdTagRepository {
    private final JdbcOperations jdbcOperations;

    public JpdTagRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    /**
     * @return the values of the JPD's tags
     */
    public List<String> find(long jpdId) {
        // Sorted by value, so callers get the same order each time.
        return jdbcOperations.queryMany("SELECT value FROM mc_tag INNER JOIN mc_jpd_tag ON tag_ref = id WHERE jpd_ref = ? ORDER BY value",
            SqlParameters.of(jpdId), rs -> rs.getString("value"));
    }

    public void attach(long jpdId, List<Tag> tags) throws DuplicateKeyException, TransactionDeadlockException {
        for (Tag tag : tags) {
            // One insert per tag, and an empty list inserts nothing. A failure partway leaves the
            // earlier links for the caller's transaction to roll back.
            jdbcOperations.insert("INSERT INTO mc_jpd_tag (jpd_ref, tag_ref) VALUES (?, ?)", SqlParameters.of(jpdId, tag.getId()));
        }
    }
}
