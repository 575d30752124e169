/*
 * Builds a two-entry map by passing both key-value pairs, in argument order, as SimpleEntry
 * objects to MapFactory.ofEntries.
 */
package util.map;

import atws.shared.fyi.MapFactory;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapUtil {
    public static Map mapOf(Object key1, Object value1, Object key2, Object value2) {
        return MapFactory.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key1, value1), new AbstractMap.SimpleEntry(key2, value2)});
    }
}
