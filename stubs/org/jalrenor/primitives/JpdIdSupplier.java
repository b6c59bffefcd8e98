package org.jalrenor.primitives;

import java.util.function.Supplier;

import lombok.Value;

/**
 * Stand-in for the platform library's supplier of the local JPD's id: it hands out the id that it
 * was given at start.
 */
public class JpdIdSupplier implements Supplier<JpdIdSupplier.JpdId> {
    private final JpdId localJpdId;

    public JpdIdSupplier(long localJpdId) {
        this.localJpdId = new JpdId(localJpdId);
    }

    @Override
    public JpdId get() {
        return localJpdId;
    }

    @Value
    public static class JpdId {
        Long key;
    }
}
