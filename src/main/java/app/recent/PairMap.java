/*
 * Wraps one key and value in a SimpleEntry and returns MapFactory.ofEntries of that entry.
 */
package app.recent;

import atws.shared.fyi.MapFactory;

import java.util.AbstractMap;
import java.util.Map;

public abstract class PairMap {
    public static Map of(Object key, Object value) {
        Map.Entry entry = new AbstractMap.SimpleEntry<>(key, value);
        return MapFactory.ofEntries(entry);
    }
}
