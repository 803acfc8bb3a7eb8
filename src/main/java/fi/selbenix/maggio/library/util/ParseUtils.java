/*
 * Shared Gson helpers: a fresh Gson for each whole-string parse, and streaming reads that turn a
 * JSON null into a caller-given default.
 */
package fi.selbenix.maggio.library.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class ParseUtils {
    private ParseUtils() {
        // don't allow instantiation.
    }

    public static Gson newGson() {
        return new Gson();
    }

    public static <T> T parseFromJSON(String json, Class<T> clazz) {
        return newGson().fromJson(json, clazz);
    }

    public static String optString(JsonReader reader, String defaultValue) throws IOException {
        // The null token must be consumed with nextNull so that the reader moves past it; any
        // other token goes to nextString or nextInt, which throw if it can't be converted.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return defaultValue;
        }

        return reader.nextString();
    }

    public static int optInt(JsonReader reader, int defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return defaultValue;
        }

        return reader.nextInt();
    }
}
