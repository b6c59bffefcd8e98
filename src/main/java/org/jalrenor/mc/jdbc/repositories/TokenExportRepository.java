/*
 * Collects stored tokens for a backup export. Only ACCESS and ARTIFACTORY tokens whose JPD base
 * URL is not local are kept, each reduced to its value, base URL and service type name.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.backup.model.TokenExport;
import org.jalrenor.primitives.HttpUrl;
import org.jalrenor.primitives.JpdUrlHelper;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class TokenExportRepository {
    private final Connection connection;
    private final RepositoryFactory<TokenRepository> tokenRepositoryFactory;

    TokenExportRepository(Connection connection) {
        this(connection, TokenRepository::new);
    }

    /**
     * Loads every token through a repository built on the held connection and returns an
     * unmodifiable list. The service type is written as its enum name, which the import side
     * parses back with valueOf.
     */
    public List<TokenExport> exportAll() {
        return this.tokenRepositoryFactory.create(connection)
                .findAll()
                .stream()
                // filter to support only artifactory or access tokens
                .filter(t -> ServiceType.ACCESS.equals(t.getServiceType()) ||
                        ServiceType.ARTIFACTORY.equals(t.getServiceType()))
                // filter to exclude local tokens
                .filter(t -> !JpdUrlHelper.isLocal(new HttpUrl(t.getJpdBaseUrl())))
                .map(t ->
                        TokenExport.builder()
                                .value(t.getValue())
                                .jpdBaseUrl(t.getJpdBaseUrl())
                                .serviceType(t.getServiceType().name())
                                .build()
                )
                .collect(Collectors.toUnmodifiableList());
    }
}
