/*
 * Checked exception that keeps an SQLException's message and holds it as cause.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

public class TransactionDeadlockException extends Exception {
    public TransactionDeadlockException(SQLException cause) {
        super(cause.getMessage(), cause);
    }
}
