/*
 * Builds maps through Maps.ofEntries: singletonMap wraps one key and value in an entry, while
 * ofEntries passes entries straight through.
 */
package atws.shared.fyi;

import atws.activity.melneno.Maps;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapFactory {

    public static Map singletonMap(Object k, Object v) {
        return Maps.ofEntries(new Map.Entry[] {new AbstractMap.SimpleEntry(k, v)});
    }

    public static Map ofEntries(Map.Entry... entries) {
        return Maps.ofEntries(entries);
    }
}
