package org.jalrenor.access.migration.api.json;

import org.jalrenor.access.migration.api.MigratableConfigConverter;

/**
 * Stand-in for the platform's config migration library: a converter of JSON configs.
 */
public interface JsonConfigConverter extends MigratableConfigConverter {
}
