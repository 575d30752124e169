package fix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One item of a list in a message's raw data: its fields by tag, in wire order.
 */
public class MessageItem implements FieldContainer {

    public final Map<Integer, String> fields = new LinkedHashMap<>();

    public void put(int tag, String value) {
        fields.put(tag, value);
    }

    @Override
    public String getString(int tag) {
        return fields.get(tag);
    }

    @Override
    public long getLong(int tag) {
        String v = fields.get(tag);
        if (v == null || v.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public String toString() {
        return "MessageItem" + fields;
    }
}
