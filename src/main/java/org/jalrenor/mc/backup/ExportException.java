/*
 * Checked exception for a failed export, keeping its message and cause.
 */
package org.jalrenor.mc.backup;

public class ExportException extends Exception {

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
