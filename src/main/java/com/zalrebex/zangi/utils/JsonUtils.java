/*
 * Serializes any object to a JSON string with a Jackson ObjectMapper and logs the output under the
 * P2PLog tag. A new mapper is built on each call. A serialization failure prints a stack trace and
 * returns null instead of throwing.
 */
package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils {
    public static String toJson(Object o) {
        String message = null;
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        try {
            message = mapper.writeValueAsString(o);
            Logger.info("P2PLog", "Parsing json  " + message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return message;
    }
}
