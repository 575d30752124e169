/*
 * Creates raw-typed ConcurrentHashMap instances sized by the caller's initial capacity.
 */
package app.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MapFactory {
    public static final Map newConcurrentMap(int size) {
        return new ConcurrentHashMap(size);
    }
}
