/*
 * Unchecked exception that reuses an SQLException's message and keeps it as cause.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

public class UnrecoverableRepositoryException extends RuntimeException {
    public UnrecoverableRepositoryException(SQLException cause) {
        super(cause.getMessage(), cause);
    }
}
