package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Runs parameterized statements on the caller's connection and maps SQL failures by SQLState: an
 * insert raises DuplicateKeyException on 23505, a delete IntegrityViolationException on any 23xxx,
 * both TransactionDeadlockException on 40001 and 40P01. Anything else, and any failure of a query,
 * is an UnrecoverableRepositoryException.
 */
@AllArgsConstructor
public class JdbcOperations {
    /**
     * Never closed here; the caller owns the connection and its transaction.
     */
    private final Connection connection;

    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet resultSet) throws SQLException;
    }

    /**
     * @return a mutable list of the mapped rows
     */
    public <T> List<T> queryMany(String sql, SqlParameters parameters, RowMapper<T> rowMapper) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bindTo(statement);
            List<T> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // The mapper is called with the cursor already on the row and must not move
                    // it.
                    rows.add(rowMapper.map(resultSet));
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    public <T> Optional<T> queryOne(String sql, SqlParameters parameters, RowMapper<T> rowMapper) {
        // Reads every row and keeps the first, so the query should match at most one row. No rows
        // gives Optional.empty().
        return queryMany(sql, parameters, rowMapper).stream().findFirst();
    }

    /**
     * @return the first value of the row that the statement's RETURNING clause gives, else the
     * number of rows inserted
     */
    public long insert(String sql, SqlParameters parameters) throws DuplicateKeyException, TransactionDeadlockException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bindTo(statement);
            // A false result means there is no RETURNING row. For example, inserting one row gives
            // 1.
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                // A RETURNING insert that adds no rows leaves no row to read. getLong then fails,
                // and the failure ends as UnrecoverableRepositoryException.
                resultSet.next();
                return resultSet.getLong(1);
            }
        } catch (SQLException e) {
            // Only a unique violation is singled out on insert. Other 23xxx states, such as
            // not-null or foreign key, go on as unrecoverable.
            if ("23505".equals(e.getSQLState())) {
                throw new DuplicateKeyException(e);
            }
            throw deadlockOrUnrecoverable(e);
        }
    }

    public int deleteMany(String sql, SqlParameters parameters) throws IntegrityViolationException, TransactionDeadlockException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bindTo(statement);
            return statement.executeUpdate();
        } catch (SQLException e) {
            // String.valueOf turns a null SQLState into "null" instead of throwing
            // NullPointerException.
            if (String.valueOf(e.getSQLState()).startsWith("23")) {
                throw new IntegrityViolationException(e);
            }
            throw deadlockOrUnrecoverable(e);
        }
    }

    /**
     * Throws the deadlock exception but returns the other one. Callers write "throw
     * deadlockOrUnrecoverable(e)" so that the branch visibly ends.
     */
    private static UnrecoverableRepositoryException deadlockOrUnrecoverable(SQLException e) throws TransactionDeadlockException {
        // 40001 is a serialization failure and 40P01 a detected deadlock. Both mean the whole
        // transaction may be retried.
        if ("40001".equals(e.getSQLState()) || "40P01".equals(e.getSQLState())) {
            throw new TransactionDeadlockException(e);
        }
        return new UnrecoverableRepositoryException(e);
    }
}
