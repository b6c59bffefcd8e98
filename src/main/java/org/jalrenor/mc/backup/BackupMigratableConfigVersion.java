/*
 * Lists the backup config format versions from oldest to newest, each with its version string and
 * converters; current() relies on that order by returning the last constant.
 */
package org.jalrenor.mc.backup;

import java.util.Arrays;
import java.util.List;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

public enum BackupMigratableConfigVersion implements MigratableConfigVersion {

    /**
     * Passes no converters, so its list is empty; ConfigVersionParser maps a "1" in the JSON to
     * this constant, and ExportSchemaValidator builds its schema path from the same string.
     */
    v1("1");


    private final String version;
    private final List<JsonConfigConverter> converters;

    BackupMigratableConfigVersion(String version, JsonConfigConverter... converters) {
        this.version = version;
        this.converters = Arrays.asList(converters);
    }

    @Override
    public List<? extends MigratableConfigConverter> getConverters() {
        return converters;
    }

    @Override
    public String getVersionString() {
        return this.version;
    }

    @Override
    public List<MigratableConfigVersion> allVersions() {
        return Arrays.asList(BackupMigratableConfigVersion.values());
    }

    static BackupMigratableConfigVersion current() {
        BackupMigratableConfigVersion[] values = BackupMigratableConfigVersion.values();
        // since all config versions are defined from oldest to newest, the current one will be the last one
        return values[values.length - 1];
    }
}
