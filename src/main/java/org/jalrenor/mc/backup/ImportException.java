package org.jalrenor.mc.backup;

/**
 * A bundle that can't be imported as it is: missing files, unknown version, wrong format.
 */
public class ImportException extends Exception {

    /**
     * For a fault found by checking the bundle itself, with no cause.
     */
    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
