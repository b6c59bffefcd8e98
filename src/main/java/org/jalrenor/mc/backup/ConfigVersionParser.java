/*
 * Finds the version field of a backup JSON by streaming Jackson tokens, without binding the whole
 * document, and maps it to a BackupMigratableConfigVersion constant.
 */
package org.jalrenor.mc.backup;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import lombok.experimental.UtilityClass;

@UtilityClass
final class ConfigVersionParser {

    static BackupMigratableConfigVersion getVersion(String json) throws ImportException {
        try (final JsonParser jsonParser = new JsonFactory().createParser(json)) {
            JsonToken token;
            // a null token means the end of input was reached
            while ((token = jsonParser.nextToken()) != JsonToken.END_OBJECT && token != null) {
                String fieldName = jsonParser.getCurrentName();
                // The name match ignores case, so "Version" counts too; the scan stops at the
                // first END_OBJECT token.
                if ("version".equalsIgnoreCase(fieldName)) {
                    // move from field name to field value
                    jsonParser.nextToken();

                    // The text gets a "v" prefix to name a constant: "1" gives v1, while "2"
                    // matches none, and valueOf's IllegalArgumentException is reported as an
                    // unknown version.
                    return BackupMigratableConfigVersion.valueOf("v" + jsonParser.getText());
                }
            }

        } catch (IllegalArgumentException e) {
            throw new ImportException("Unknown version", e);
        } catch (JsonParseException e) {
            throw new ImportException("Invalid JSON format", e);
        } catch (IOException e) {
            // JsonParseException extends IOException and is caught above, so only other I/O errors
            // reach this unrecoverable case.
            throw new UnrecoverableImportException("Unexpected IO error", e);
        }
        throw new ImportException("Invalid JSON: could not find \"version\" field");
    }

}
