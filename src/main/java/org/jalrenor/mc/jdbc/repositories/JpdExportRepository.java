/*
 * Exports every stored JPD except the local one into backup records, each with its location and
 * tags. exportAll reads all JPDs through an id-generating repository and drops the one whose JPD
 * id equals the local supplier's key. For each remaining JPD it copies the fields and queries its
 * tags by JPD id on the same connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import static java.lang.Boolean.TRUE;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.backup.model.JpdExport;
import org.jalrenor.primitives.JpdIdSupplier;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdExportRepository {
    private final IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    private final RepositoryFactory<JpdTagRepository> jpdTagRepositoryFactory;
    private final JpdIdSupplier jpdIdSupplier;
    private final Connection connection;
    private final IdGenerator idGenerator;

    JpdExportRepository(Connection connection, JpdIdSupplier localJpdIdSupplier, IdGenerator idGenerator) {
        this(JpdRepository::new, JpdTagRepository::new, localJpdIdSupplier, connection, idGenerator);
    }

    public List<JpdExport> exportAll() {
        return jpdRepositoryFactory.create(connection, idGenerator).findAll().stream()
            .filter(this::isNotLocalJpd)
            .map(jpd -> exportJpd(jpd, connection))
            .collect(Collectors.toUnmodifiableList());
    }

    private boolean isNotLocalJpd(Jpd jpd) {
        // The supplier is called once for each JPD, so the local key is read again for every
        // comparison.
        return !jpdIdSupplier.get().getKey().equals(jpd.getJpdId());
    }

    private JpdExport exportJpd(Jpd jpd, Connection connection) {
        JpdExport.JpdExportBuilder exportBuilder = JpdExport.builder()
            .url(jpd.getUrl())
            .name(jpd.getName())
            .hash(jpd.getHash())
            .saas(TRUE.equals(jpd.getSaas()))
            .legacy(jpd.isLegacy())
            .location(JpdExport.JpdLocation.builder()
                .latitude(jpd.getJpdLocation().getLatitude())
                .longitude(jpd.getJpdLocation().getLongitude())
                .country(jpd.getJpdLocation().getCountryCode())
                .city(jpd.getJpdLocation().getCityName())
                .build()
            );
        exportBuilder.tags(exportTags(jpd, connection));
        return exportBuilder.build();
    }

    private List<String> exportTags(Jpd jpd, Connection connection) {
        // Runs one tag query for each exported JPD, keyed by its JPD id.
        return jpdTagRepositoryFactory.create(connection).find(jpd.getJpdId());
    }
}
