package org.jalrenor.mc.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ObjectMappers {

    /**
     * Default settings, built once when the class loads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * One shared mapper: it is thread-safe once configured, so callers must not reconfigure it.
     */
    public static ObjectMapper objectMapper() {
        return OBJECT_MAPPER;
    }
}
