package org.jalrenor.access.migration.api;

import java.util.List;

/**
 * Stand-in for the platform's config migration library: one version of a config, with the
 * converters that bring the previous version to it.
 */
public interface MigratableConfigVersion {

    List<? extends MigratableConfigConverter> getConverters();

    String getVersionString();

    List<MigratableConfigVersion> allVersions();
}
