package org.jalrenor.mc.backup;

/**
 * This type of exception is thrown by the import process when an error occurs that leaves the server in an undefined
 * state.
 */
public class UnrecoverableImportException extends RuntimeException {

    /**
     * Unchecked, so it passes through the checked ImportException signature of importFrom.
     */
    public UnrecoverableImportException(String message, Throwable cause) {
        super(message, cause);
    }

    UnrecoverableImportException(String message) {
        super(message);
    }
}
