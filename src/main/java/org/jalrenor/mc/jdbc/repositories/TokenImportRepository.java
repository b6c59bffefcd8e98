/*
 * Writes tokens from a backup export back into mc_token over one connection. cleanUp is meant to
 * run first and removes every token not stored under the fixed local base URL. Tokens in the
 * export whose URL is local are logged and skipped, so the local tokens kept by cleanUp are not
 * stored again.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.backup.model.TokenExport;
import org.jalrenor.primitives.HttpUrl;
import org.jalrenor.primitives.JpdUrlHelper;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class TokenImportRepository {
    private final RepositoryFactory<TokenRepository> tokenRepositoryFactory;
    private final Connection connection;

    TokenImportRepository(Connection connection) {
        this(TokenRepository::new, connection);
    }

    void importToken(TokenExport tokenExport) throws DuplicateKeyException, TransactionDeadlockException {

        if (!JpdUrlHelper.isLocal(new HttpUrl(tokenExport.getJpdBaseUrl()))) {
            log.info("Importing Token {} for JPD", tokenExport.getJpdBaseUrl());
            // The service type goes through ServiceType.valueOf, so it must be an exact enum
            // constant name; any other string throws IllegalArgumentException before anything is
            // stored.
            tokenRepositoryFactory.create(connection).create(
                    Token.builder()
                            .jpdBaseUrl(tokenExport.getJpdBaseUrl())
                            .value(tokenExport.getValue())
                            .serviceType(ServiceType.valueOf(tokenExport.getServiceType()))
                            .build()
            );
        } else {
            log.info("Ignoring local token {}/{}", tokenExport.getJpdBaseUrl(), tokenExport.getServiceType());
        }
    }

    /**
     * Deletes each token whose base URL is not exactly the literal below; tokens stored under that
     * URL stay.
     */
    public void cleanUp() throws IntegrityViolationException, TransactionDeadlockException {
        log.info("Removing all non-local before import");
        JdbcOperations jdbcOperations = new JdbcOperations(connection);
        String query = "DELETE FROM mc_token WHERE jpd_base_url <> ?";
        jdbcOperations.deleteMany(query, SqlParameters.of("http://jpd.local/"));
    }
}
