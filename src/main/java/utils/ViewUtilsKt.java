/*
 * Forwards each of its four static methods unchanged to the function of the same name in
 * ViewUtilsKtKt. Results and exceptions come back exactly as that function produces them.
 */
package utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static entry to the helpers of ViewUtilsKt.kt (compiled as ViewUtilsKtKt) for callers that
 * name the class.
 */
public abstract class ViewUtilsKt {

    /**
     * No parsing happens here; null or malformed text is handled by ViewUtilsKtKt.
     */
    public static <T> T fromJsonOrNull(String json, Class<T> type) {
        return ViewUtilsKtKt.fromJsonOrNull(json, type);
    }

    public static String joinWithConjunction(List<String> items) {
        return ViewUtilsKtKt.joinWithConjunction(items);
    }

    /**
     * Each outer key maps to its own ConcurrentHashMap, and the insert itself is done in
     * ViewUtilsKtKt.
     */
    public static <K, K2, V> void putNestedConcurrent(Map<K, ConcurrentHashMap<K2, V>> map, K outerKey, K2 innerKey, V value) {
        ViewUtilsKtKt.putNestedConcurrent(map, outerKey, innerKey, value);
    }

    public static <K, K2, V> void removeNestedEntry(Map<K, ConcurrentHashMap<K2, V>> map, K outerKey, K2 innerKey) {
        ViewUtilsKtKt.removeNestedEntry(map, outerKey, innerKey);
    }
}
