package utils;

/**
 * Slots are ordered from most recent at index 0 to least recent at the end. Lookups scan linearly,
 * so each access costs O(capacity).
 */
public class LruCache2 {
    public int capacity;
    public Object[] keys;
    public Object[] values;

    /**
     * Capacity must be at least 1, because put always writes slot 0.
     */
    public LruCache2(int capacity) {
        this.capacity = capacity;
        keys = new Object[capacity];
        values = new Object[capacity];
    }

    public void clear() {
        for (int i = 0; i < capacity; i++) {
            keys[i] = null;
            values[i] = null;
        }
    }

    /**
     * Retrieves an entry from the cache.
     * The retrieved entry becomes the MRU (most recently used) entry.
     *
     * @param key the key whose associated value is to be returned
     * @return the value associated to this key, or null if no value with this key exists in the cache.
     */
    public Object get(Object key) {
        if (key != null) {

            for (int i = 0; i < capacity; i++) {
                if (key.equals(keys[i])) {

                    Object objectToReturn = values[i];

                    // Shifts the entries before the hit one slot right, then moves the hit to the
                    // front.
                    int k = i;
                    while (k >= 1) {
                        keys[k] = keys[k - 1];
                        values[k] = values[k - 1];
                        k--;
                    }

                    keys[0] = key;
                    values[0] = objectToReturn;

                    return objectToReturn;
                }
            }
        }
        return null;
    }

    /**
     * Adds an entry to this cache.
     * The new entry becomes the MRU (most recently used) entry.
     * If an entry with the specified key already exists in the cache, it is replaced by the new entry.
     * If the cache is full, the LRU (least recently used) entry is removed from the cache.
     *
     * @param key   the key with which the specified value is to be associated
     * @param value an entry to be added to this cache.
     */
    public void put(Object key, Object value) {
        // On a hit, get has already moved the key to slot 0, so only the value is replaced.
        if (get(key) != null) {
            values[0] = value;
        } else {
            // The last slot is overwritten, which evicts the least recently used entry.
            int i = capacity - 1;
            while (i >= 1) {
                keys[i] = keys[i - 1];
                values[i] = values[i - 1];
                i--;
            }

            keys[0] = key;
            values[0] = value;
        }
    }
}
