/*
 * Checked exception for a unique-key violation, keeping the driver's message and cause.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

public class DuplicateKeyException extends Exception {
    public DuplicateKeyException(SQLException cause) {
        super(cause.getMessage(), cause);
    }
}
