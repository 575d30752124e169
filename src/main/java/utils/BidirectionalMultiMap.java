/*
 * Keeps a many-to-many relation indexed both ways: addMapping stores each pair in keyToValues and
 * its reverse in valueToKeys, so lookups work from either side. The linked maps and sets keep
 * first-seen order, and adding the same pair again changes nothing.
 */
package utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BidirectionalMultiMap {
    public final Map keyToValues = new LinkedHashMap<>();
    public final Map valueToKeys = new LinkedHashMap<>();

    public static LinkedHashSet newKeySet(Object key) {
        return new LinkedHashSet<>();
    }

    public static LinkedHashSet newValueSet(Object value) {
        return new LinkedHashSet<>();
    }

    /**
     * Returns null for a key that was never added; otherwise the live set stored in the map.
     */
    public Set getValues(Object key) {
        return (Set) this.keyToValues.get(key);
    }

    public Set getKeys(Object value) {
        return (Set) this.valueToKeys.get(value);
    }

    public Set addMapping(Object key, Object value) {
        LinkedHashSet set = (LinkedHashSet) this.keyToValues.computeIfAbsent(key, k -> newKeySet(k));
        set.add(value);
        ((LinkedHashSet) this.valueToKeys.computeIfAbsent(value, v -> newValueSet(v))).add(key);
        return set;
    }
}
