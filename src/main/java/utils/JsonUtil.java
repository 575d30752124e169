package utils;

/**
 * JSON text to classes, null for null, empty or malformed text.
 */
public abstract class JsonUtil {
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JsonUtils.fromJsonOrNull(json, type);
    }
}
