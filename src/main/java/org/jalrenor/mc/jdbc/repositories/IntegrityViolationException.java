/*
 * Checked exception for a constraint violation, keeping the driver's message and cause.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

public class IntegrityViolationException extends Exception {
    public IntegrityViolationException(SQLException cause) {
        super(cause.getMessage(), cause);
    }
}
