/*
 * Checks JSON payloads against one schema whose path is fixed at construction. On every call,
 * matches reopens the schema through the provider and reloads it with the everit SchemaLoader,
 * then validates the payload.
 */
package org.jalrenor.mc.servercommon.api.json;

import java.io.IOException;
import java.io.InputStream;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonSchemaValidator {

    private final String schemaPath;
    private final DefaultJsonSchemaInputStreamProvider inputStreamProvider;

    public JsonSchemaValidator(String schemaPath, DefaultJsonSchemaInputStreamProvider inputStreamProvider) {
        this.schemaPath = schemaPath;
        this.inputStreamProvider = inputStreamProvider;
    }

    /**
     * @throws ValidationException when the payload does not match the schema
     * @throws IOException         when the schema can't be read
     */
    public void matches(String payload) throws IOException {
        Schema schema;
        // The tokener reads the whole schema before try-with-resources closes the stream, so
        // validation runs with no stream open.
        try (InputStream inputStream = inputStreamProvider.getInputStream(schemaPath)) {
            schema = SchemaLoader.load(new JSONObject(new JSONTokener(inputStream)));
        }
        // A mismatch raises the unchecked ValidationException; a payload that is not a JSON object
        // makes JSONObject throw JSONException instead.
        schema.validate(new JSONObject(payload));
    }
}
