package com.melravo.trace.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * Utilities for JSON.
 */
public final class JsonUtils {

    /**
     * One mapper is shared by every call and is never reconfigured after it is built.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    /**
     * Reads a JSON object: nested objects become maps, arrays lists, and numbers, strings and booleans their Java
     * types.
     *
     * @param json the JSON object
     * @return the map of the object's fields
     */
    public static Map<String, Object> jsonToMap(String json) throws IOException {
        // The anonymous TypeReference keeps the Map<String, Object> type at run time for Jackson.
        return OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
        });
    }
}
