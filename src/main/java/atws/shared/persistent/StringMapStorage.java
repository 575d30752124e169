/*
 * Wraps an AvailabilityRecord in string-map format so a map of strings can be saved as text and
 * read back. toMap copies the entries into a new HashMap, and fromMap replaces every entry, so
 * callers edit copies and then write them back. A non-null defaultValue overrides the record's
 * default value.
 */
package atws.shared.persistent;

import java.util.HashMap;
import java.util.Map;

public class StringMapStorage implements storage.Persistable, storage.TextDeserializable {
    public final String defaultValue;
    /**
     * getDefaultValue reads the field on each call, so later calls see the value set in the
     * constructor even though this record is created first.
     */
    public final storage.AvailabilityRecord store = new storage.AvailabilityRecord() {
        @Override
        public String getDefaultValue() {
            return defaultValue != null ? defaultValue : super.getDefaultValue();
        }

        @Override
        public storage.AvailabilityRecord.Format getFormat() {
            return storage.AvailabilityRecord.STRING_MAP_FORMAT;
        }
    };

    public StringMapStorage() {
        this(null);
    }

    public StringMapStorage(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String serialize() {
        return store.serialize();
    }

    public void deserialize(String text) {
        store.deserialize(text);
    }

    /**
     * A new map each call; changes reach the record only through fromMap.
     */
    public Map toMap() {
        Map map = new HashMap();
        for (Object o : store.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    public void fromMap(Map map) {
        // Cleared first so that keys missing from the argument are removed.
        store.clear();
        store.putAll(map);
    }
}
