package utils;

import com.google.gson.JsonParseException;

import org.json.JSONObject;

/**
 * Static JSON helpers: the null-for-missing readers of JsonUtils.kt for Java-style callers, and
 * Gson mapping of JSON text to classes.
 */
public abstract class JsonUtils {

    public static String optStringOrNull(JSONObject json, String key) {
        return JsonUtilsKt.optStringOrNull(json, key);
    }

    public static Integer optIntOrNull(JSONObject json, String key) {
        return JsonUtilsKt.optIntOrNull(json, key);
    }

    public static Boolean optBooleanOrNull(JSONObject json, String key) {
        return JsonUtilsKt.optBooleanOrNull(json, key);
    }

    /**
     * The number under key, or null when it is missing, null or not a number.
     */
    public static Double getDoubleOrNull(JSONObject json, String key) {
        return JsonUtilsKt.optDoubleOrNull(json, key);
    }

    public static Integer getIntOrNull(JSONObject json, String key) {
        return JsonUtilsKt.optIntOrNull(json, key);
    }

    /**
     * Maps the JSON text to an instance of type; throws JsonParseException on malformed text.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return GsonFactory.createGson(true).fromJson(json, type);
    }

    /**
     * Like fromJson, but null for null or malformed text.
     */
    public static <T> T fromJsonOrNull(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return fromJson(json, type);
        } catch (JsonParseException e) {
            CommonUtils2.logError("JsonUtils.fromJsonOrNull: cannot read " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
}
