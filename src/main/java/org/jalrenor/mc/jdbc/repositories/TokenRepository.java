/*
 * Reads and inserts rows of table mc_token through a JdbcOperations built on the Connection given
 * to the constructor. create stores the ServiceType by its enum name, and findAll turns that text
 * back into the constant.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

public class TokenRepository {
    private final JdbcOperations jdbcOperations;

    public TokenRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    public List<Token> findAll() {
        // Rows come sorted by base URL, then by the service_type text; ServiceType.valueOf throws
        // IllegalArgumentException for stored text that names no constant.
        return jdbcOperations.queryMany("SELECT jpd_base_url, value, service_type FROM mc_token ORDER BY jpd_base_url, service_type",
            SqlParameters.emptySqlParameters(),
            rs -> Token.builder()
                .jpdBaseUrl(rs.getString("jpd_base_url"))
                .value(rs.getString("value"))
                .serviceType(ServiceType.valueOf(rs.getString("service_type")))
                .build());
    }

    public void create(Token token) throws DuplicateKeyException, TransactionDeadlockException {
        jdbcOperations.insert("INSERT INTO mc_token (jpd_base_url, value, service_type) VALUES (?, ?, ?)",
            SqlParameters.of(token.getJpdBaseUrl(), token.getValue(), token.getServiceType().name()));
    }
}
