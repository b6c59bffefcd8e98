/*
 * Finds tags by value and inserts new ones on the caller's connection. create stores the generated
 * id on the passed Tag.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

public class TagRepository {
    private final JdbcOperations jdbcOperations;

    public TagRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    /**
     * @return a mutable list of the tags that hold one of the values
     */
    public List<Tag> findByValues(List<String> values) {
        // The values go as one SQL array to ANY, so one query covers any count. An empty list
        // gives no rows, and values with no tag are simply missing.
        return jdbcOperations.queryMany("SELECT id, value FROM mc_tag WHERE value = ANY (?)",
            SqlParameters.of((Object) values.toArray(new String[0])),
            rs -> new Tag(rs.getLong("id"), rs.getString("value")));
    }

    public void create(Tag tag) throws DuplicateKeyException, TransactionDeadlockException {
        // RETURNING makes insert give back the new id.
        tag.setId(jdbcOperations.insert("INSERT INTO mc_tag (value) VALUES (?) RETURNING id", SqlParameters.of(tag.getValue())));
    }
}
