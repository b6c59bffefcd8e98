/*
 * Builds a full backup snapshot on one pooled connection. It exports JPDs, buckets and tokens in
 * that order and wraps them with the current backup version. Try-with-resources closes the
 * connection, and any SQLException from opening or closing it is rethrown as
 * UnrecoverableRepositoryException.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jalrenor.mc.backup.model.BackupWrapper;
import org.jalrenor.primitives.JpdIdSupplier;

public class ExportFacade {

    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    /**
     * Supplies the key of the local JPD, which the JPD export leaves out.
     */
    private final JpdIdSupplier localJpdIdSupplier;

    @Inject
    public ExportFacade(DataSource dataSource, IdGenerator idGenerator, JpdIdSupplier localJpdIdSupplier) {
        this.dataSource = dataSource;
        this.idGenerator = idGenerator;
        this.localJpdIdSupplier = localJpdIdSupplier;
    }

    public BackupWrapper getExportData() {
        try (Connection connection = dataSource.getConnection()) {
            return new BackupWrapper(
                    BackupWrapper.CURRENT_VERSION,
                    new JpdExportRepository(connection, localJpdIdSupplier, idGenerator).exportAll(),
                    new BucketExportRepository(connection).exportAll(),
                    new TokenExportRepository(connection).exportAll()
            );
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }
}
