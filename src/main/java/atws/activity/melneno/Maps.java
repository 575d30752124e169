package atws.activity.melneno;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unmodifiable maps built from entries.
 */
public abstract class Maps {

    /**
     * The entries in their order; a key given twice is an error, as is a null key or value.
     */
    public static Map ofEntries(Map.Entry... entries) {
        Map map = new LinkedHashMap(entries.length * 2);
        for (Map.Entry entry : entries) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new NullPointerException("null key or value in map entry " + entry);
            }
            if (map.put(entry.getKey(), entry.getValue()) != null) {
                throw new IllegalArgumentException("duplicate key: " + entry.getKey());
            }
        }
        return Collections.unmodifiableMap(map);
    }
}
