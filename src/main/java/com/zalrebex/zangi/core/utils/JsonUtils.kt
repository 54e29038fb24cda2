/*
 * Converts between JSON text or UTF-8 bytes and objects, lists and maps. A shared Gson instance
 * handles most calls, and a Jackson ObjectMapper handles typed byte reads and map parsing. Most
 * readers return null on null input, and on a parse error they log and return null instead of
 * throwing; fromJson with a Class is the exception and lets Gson's error through. The mapper is
 * configured once in the companion's init block, so its lenient settings apply to every Jackson
 * read.
 */
package com.zalrebex.zangi.core.utils

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.nio.charset.Charset

class JsonUtils {
    companion object {

        /**
         * Makes a new Gson for each call; malformed text throws JsonSyntaxException to the caller
         * instead of returning null.
         */
        @Throws(JsonSyntaxException::class)
        fun <T> fromJson(json: String, classOfT: Class<T>): T = Gson().fromJson(json, classOfT)
        /**
         * Returns null after logging if serializing fails.
         */
        fun toJson(instance: Any?): String? = try {
           Gson().toJson(instance)
        } catch (ex: Exception) {
            Logger.error(JsonLogTag.getTag(), ex.localizedMessage)
            null
        }

        /**
         * Reads with the shared Jackson mapper, so unknown properties in the bytes are skipped
         * rather than causing a failure.
         */
        fun <T> fromBytesTyped(bytes: ByteArray?, typeOfT: TypeReference<T>): T? {
            if (bytes == null) return null
            try {
                return mapper.readValue(bytes, typeOfT)
            } catch (e: Exception) {
                Logger.error(JsonLogTag.getTag(), e.localizedMessage)
                return null
            }

        }

        /**
         * Decodes the bytes as UTF-8 before Gson parses them.
         */
        fun <T> fromBytes(bytes: ByteArray?, classOfT: Class<T>): T? {
            if (bytes == null) return null
            try {
                return gson.fromJson(String(bytes, Charset.forName("UTF-8")), classOfT)
            } catch (e: Exception) {
                Logger.error(JsonLogTag.getTag(), e.localizedMessage)
                return null
            }

        }

        fun stringListToJson(strings: List<String>?): String? {
            if (strings == null) return null
            return gson.toJson(strings)
        }

        /**
         * converts string to [HashMap]
         */
        fun parseMap(json: String?): HashMap<String, Any?>? {
            if (null == json) return null
            try {
                // A top-level array or scalar cannot bind to the map type, so readValue throws and
                // the method returns null.
                return mapper.readValue(json, JsonMapTypeReference())
            } catch (ex: Exception) {
                Logger.error(JsonLogTag.getTag(), ex.localizedMessage)
            }
            return null
        }

        /** The JSON object as a map; null for an empty text or malformed JSON. */
        fun fromJson(json: String?): HashMap<String, Any>? {
            if (json.isNullOrEmpty()) return null
            return try {
                // The anonymous TypeToken keeps the generic map type at runtime, and Gson fills
                // untyped numbers as Double.
                gson.fromJson<HashMap<String, Any>>(json, object : TypeToken<HashMap<String, Any>>() {}.type)
            } catch (e: Exception) {
                Logger.error(JsonLogTag.getTag(), e.localizedMessage)
                null
            }
        }

        /** The JSON object as a map; null for null or malformed JSON. */
        fun jsonToMap(json: String?): HashMap<String, Any?>? = parseMap(json)

        /** The JSON array in the UTF-8 bytes as a list; null for null or malformed JSON. */
        fun <T> fromJsonList(bytes: ByteArray?, type: TypeToken<ArrayList<T>>): ArrayList<T>? {
            if (bytes == null) return null
            return try {
                gson.fromJson<ArrayList<T>>(String(bytes, Charset.forName("UTF-8")), type.type)
            } catch (e: Exception) {
                Logger.error(JsonLogTag.getTag(), e.localizedMessage)
                null
            }
        }

        fun mapToJsonString(map: HashMap<String, Any?>?): String? {
            if (map == null) return null
            val jsonObject = JSONObject(map)
            return jsonObject.toString()
        }

        private val mapper = ObjectMapper()

        val gson = Gson()


        /**
         * Runs after mapper is assigned, because companion initializers run in source order;
         * placed above that declaration, it would touch a null mapper.
         */
        init {
            // Backslash may escape any character, unknown fields are ignored when binding to
            // classes, and raw control characters are allowed inside strings.
            mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true)
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
        }

        class JsonMapTypeReference : TypeReference<HashMap<String, Any?>>()
    }
}
