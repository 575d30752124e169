/*
 * Wraps two key-value pairs in SimpleEntry objects and returns the map that MapFactory.ofEntries
 * builds from them in that order.
 */
package app.recent;

import atws.shared.fyi.MapFactory;

import java.util.AbstractMap;
import java.util.Map;

public abstract class TwoEntryMap {
    public static Map of(Object key1, Object value1, Object key2, Object value2) {
        Map.Entry entry1 = new AbstractMap.SimpleEntry<>(key1, value1);
        Map.Entry entry2 = new AbstractMap.SimpleEntry<>(key2, value2);
        return MapFactory.ofEntries(entry1, entry2);
    }
}
