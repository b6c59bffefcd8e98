/*
 * Checks a backup JSON payload against the schema resource for one config version, loading the
 * schema on each validate call; version "1" uses /schemas/export_v1.json.
 */
package org.jalrenor.mc.backup;

import java.io.IOException;

import org.everit.json.schema.ValidationException;
import org.jalrenor.mc.servercommon.api.json.DefaultJsonSchemaInputStreamProvider;
import org.jalrenor.mc.servercommon.api.json.JsonSchemaValidator;

public class ExportSchemaValidator {

    private final String version;

    public ExportSchemaValidator(BackupMigratableConfigVersion version) {
        this.version = version.getVersionString();
    }

    public void validate(String payload) throws ValidationException {
        try {
            new JsonSchemaValidator(String.format("/schemas/export_v%s.json", version), new DefaultJsonSchemaInputStreamProvider())
                .matches(payload);
        } catch (IOException e) {
            // An unreadable schema becomes an unchecked IllegalStateException, kept apart from
            // ValidationException, which reports a payload that does not match.
            throw new IllegalStateException("Could not validate json payload", e);
        }
    }

}
