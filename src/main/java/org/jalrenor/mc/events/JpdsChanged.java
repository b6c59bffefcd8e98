package org.jalrenor.mc.events;

/**
 * The set of JPDs changed, so every node reloads it.
 */
public enum JpdsChanged {
    /**
     * A single value, because the event carries nothing beyond its type.
     */
    INSTANCE
}
