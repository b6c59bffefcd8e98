package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import lombok.Builder;
import lombok.Value;

/**
 * A named unit of writes that {@link DatabaseJobRunner} runs in one transaction.
 */
@Value
@Builder
public class DatabaseWriteJob {
    String name;
    Main main;
    FailureHandler failureHandler;

    @FunctionalInterface
    public interface Main {
        /**
         * Only these checked failures may escape. The runner rolls back on them and on any runtime
         * failure.
         */
        void run(Connection connection) throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException;
    }

    public enum FailureHandler {
        /**
         * Roll back, then hand the failure to the caller.
         */
        RETHROW
    }
}
