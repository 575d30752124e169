package data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps string pairs in one string, "key=value" entries joined by ';'. Keys and values must not
 * contain '=' or ';'.
 */
public final class KeyValueCodec {
    private static final char ENTRY_SEP = ';';
    private static final char PAIR_SEP = '=';

    private KeyValueCodec() {
    }

    /**
     * The value of the key in the encoded string, null when it is not there.
     */
    public static String get(String encoded, String key) {
        return decode(encoded).get(key);
    }

    /**
     * The encoded string with the key set to the value; the other entries keep their order.
     */
    public static String put(String encoded, String key, String value) {
        Map<String, String> map = decode(encoded);
        map.put(key, value);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(ENTRY_SEP);
            }
            sb.append(entry.getKey()).append(PAIR_SEP).append(entry.getValue());
        }
        return sb.toString();
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String entry : encoded.split(String.valueOf(ENTRY_SEP))) {
                int sep = entry.indexOf(PAIR_SEP);
                if (sep > 0) {
                    map.put(entry.substring(0, sep), entry.substring(sep + 1));
                }
            }
        }
        return map;
    }
}
