/*
 * Wraps the given key and value in one SimpleEntry and returns MapFactory.ofEntries of it.
 */
package app.recent;

import atws.shared.fyi.MapFactory;

import java.util.AbstractMap;
import java.util.Map;

public abstract class SingleEntryMap {
    public static Map of(Object key, Object value) {
        Map.Entry entry = new AbstractMap.SimpleEntry<>(key, value);
        return MapFactory.ofEntries(entry);
    }
}
