/*
 * Binds a fixed list of values to a statement's placeholders.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The values bound, in order, to the ? of a statement.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SqlParameters {
    private final List<Object> values;

    public static SqlParameters of(Object... values) {
        // Because of varargs, a lone array argument must be cast to Object, as TagRepository does.
        // Otherwise it spreads into separate values.
        return new SqlParameters(Arrays.asList(values));
    }

    public static SqlParameters emptySqlParameters() {
        return of();
    }

    void bindTo(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            // JDBC counts placeholders from 1, so value i binds to placeholder i+1.
            statement.setObject(i + 1, values.get(i));
        }
    }
}
