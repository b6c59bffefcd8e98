/*
 * Opens a JSON schema as a classpath resource. A path without a leading slash resolves against
 * this class's package. A missing resource raises FileNotFoundException instead of returning null.
 */
package org.jalrenor.mc.servercommon.api.json;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens JSON schemas from the classpath.
 */
public class DefaultJsonSchemaInputStreamProvider {

    public InputStream getInputStream(String schemaPath) throws IOException {
        InputStream inputStream = DefaultJsonSchemaInputStreamProvider.class.getResourceAsStream(schemaPath);
        if (inputStream == null) {
            throw new FileNotFoundException("JSON schema not found on classpath: " + schemaPath);
        }
        return inputStream;
    }
}
