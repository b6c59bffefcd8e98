package org.jalrenor.access.migration.api;

/**
 * Stand-in for the platform's config migration library: converts a config from one version to the
 * next.
 */
public interface MigratableConfigConverter {
}
