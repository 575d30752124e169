/*
 * Builds a two-entry map by wrapping each key and value in a SimpleEntry and handing both entries
 * to MapFactory.ofEntries.
 */
package atws.activity.melneno;

import java.util.AbstractMap;
import java.util.Map;
import atws.shared.fyi.MapFactory;

public abstract class MapUtils {

    public static Map mapOf(Object k0, Object v0, Object k1, Object v1) {
        return MapFactory.ofEntries(
                new Map.Entry[]{new AbstractMap.SimpleEntry<>(k0, v0), new AbstractMap.SimpleEntry<>(k1, v1)}
        );
    }

}
