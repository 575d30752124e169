/*
 * Turns a map into one line of text and back. serialize escapes each key and its format-encoded
 * value and joins the fields. deserialize splits on the delimiter, finds the first unescaped '=',
 * then unescapes and decodes both halves. The overridden get, put, containsKey, remove and putAll
 * pass keys through keyOf. Subclasses can override getFormat and getDefaultValue.
 */
package storage;

import java.util.HashMap;
import java.util.Map;

/**
 * A key/value record that is stored as one line of text. Keys are kept as their text (putInt(1, x)
 * and get("1") reach the same entry). Entries are written as key=value fields separated by
 * DELIMITER; '\', '=' and DELIMITER inside keys and values are escaped, so a record never holds
 * two DELIMITERs in a row and lists of records can be joined with a double DELIMITER.
 */
public class AvailabilityRecord extends HashMap<Object, Object> implements Persistable, TextDeserializable {

    public static final String DELIMITER = "\u001F";
    public static final String FIELD_SEPARATOR = DELIMITER;

    /**
     * How values are written: TYPED_FORMAT keeps ints, longs and booleans apart from strings,
     * STRING_MAP_FORMAT writes every value as its text.
     */
    public interface Format {
        String encode(Object value);

        Object decode(String text);
    }

    /**
     * A one-letter prefix keeps the type. For example, putInt(k, 5) is written "i5" and read back
     * as Integer 5, while the String "5" is written "s5" and stays a String.
     */
    public static final Format TYPED_FORMAT = new Format() {
        @Override
        public String encode(Object value) {
            if (value instanceof Integer) {
                return "i" + value;
            }
            if (value instanceof Long) {
                return "l" + value;
            }
            if (value instanceof Boolean) {
                return "b" + value;
            }
            return "s" + value;
        }

        @Override
        public Object decode(String text) {
            // A text with no prefix character cannot be split into prefix and body, so it is
            // returned unchanged.
            if (text.isEmpty()) {
                return "";
            }
            String body = text.substring(1);
            try {
                switch (text.charAt(0)) {
                    case 'i':
                        return Integer.valueOf(body);
                    case 'l':
                        return Long.valueOf(body);
                    case 'b':
                        return Boolean.valueOf(body);
                    case 's':
                        return body;
                    default:
                        // A text with an unknown prefix comes back whole, prefix included: "x1"
                        // stays "x1".
                        return text;
                }
            } catch (NumberFormatException e) {
                // Bad digits after a number prefix give the body as text: "iabc" decodes to the
                // String "abc". Boolean.valueOf does not throw; "b" followed by anything but
                // "true" in any case gives false.
                return body;
            }
        }
    };

    /**
     * Values come back as strings, so getInt, getLong and getBoolean must parse them; an Integer 5
     * round-trips as "5".
     */
    public static final Format STRING_MAP_FORMAT = new Format() {
        @Override
        public String encode(Object value) {
            return String.valueOf(value);
        }

        @Override
        public Object decode(String text) {
            return text;
        }
    };

    public AvailabilityRecord() {
    }

    /**
     * Reads a record written by serialize(); null or empty text gives an empty record.
     */
    public AvailabilityRecord(String data) {
        deserialize(data);
    }

    public Format getFormat() {
        return TYPED_FORMAT;
    }

    /**
     * What getString returns for a missing key.
     */
    public String getDefaultValue() {
        return null;
    }

    /**
     * putInt(1, x) therefore stores its value under the key "1".
     */
    public static String keyOf(Object key) {
        return key == null ? null : key.toString();
    }

    @Override
    public Object get(Object key) {
        return super.get(keyOf(key));
    }

    @Override
    public Object put(Object key, Object value) {
        return super.put(keyOf(key), value);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(keyOf(key));
    }

    @Override
    public Object remove(Object key) {
        return super.remove(keyOf(key));
    }

    @Override
    public void putAll(Map<? extends Object, ? extends Object> map) {
        // Each entry goes through put so that its key passes keyOf; HashMap's own putAll would
        // store the keys as given.
        for (Map.Entry<? extends Object, ? extends Object> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public String getString(Object key) {
        Object value = get(key);
        // A stored value of any type gives its text; only a missing or null value falls back to
        // getDefaultValue.
        return value != null ? value.toString() : getDefaultValue();
    }

    public void putString(Object key, String value) {
        put(key, value);
    }

    public int getInt(Object key) {
        Object value = get(key);
        // Numbers are narrowed with intValue, so a Long beyond the int range wraps. Text is
        // parsed, and missing or unparsable values give 0.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value != null ? Integer.parseInt(value.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void putInt(Object key, int value) {
        put(key, value);
    }

    public long getLong(Object key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? Long.parseLong(value.toString()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public void putLong(Object key, long value) {
        put(key, value);
    }

    public boolean getBoolean(Object key) {
        Object value = get(key);
        // A stored Boolean is returned as it is. Otherwise only text equal to "true", in any case,
        // gives true; anything else, or a missing key, gives false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public void putBoolean(Object key, boolean value) {
        put(key, value);
    }

    @Override
    public String serialize() {
        Format format = getFormat();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> entry : entrySet()) {
            // Null values are left out, so the record read back has no entry for that key.
            if (entry.getValue() == null) {
                continue;
            }
            // The delimiter goes only between fields, never before the first or after the last.
            if (sb.length() > 0) {
                sb.append(DELIMITER);
            }
            // Escaping runs after encoding, so the type prefix and the value are escaped together.
            // For example, key "a=b" with the String "x" is written as a\eb=sx.
            sb.append(escape(String.valueOf(entry.getKey()))).append('=').append(escape(format.encode(entry.getValue())));
        }
        return sb.toString();
    }

    /**
     * Adds the entries of the text to the record (clear() first to replace them).
     */
    @Override
    public void deserialize(String data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        Format format = getFormat();
        // Splitting on the raw delimiter is correct because escape turned every delimiter inside
        // keys and values into \d. The delimiter character is not a regex metacharacter, so split
        // treats it literally.
        for (String field : data.split(DELIMITER)) {
            // The first unescaped '=' separates the key from the value; a field without one is
            // skipped.
            int eq = indexOfUnescaped(field, '=');
            if (eq < 0) {
                continue;
            }
            // Values are unescaped before they are decoded, undoing the two steps of serialize in
            // reverse order.
            put(unescape(field.substring(0, eq)), format.decode(unescape(field.substring(eq + 1))));
        }
    }

    public static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Backslashes are doubled so that text that already holds \e comes back as \e and not
            // as '='.
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '=') {
                sb.append("\\e");
            } else if (c == DELIMITER.charAt(0)) {
                sb.append("\\d");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone trailing backslash is kept as it is. Any other escaped character gives
            // itself, so \\ gives one backslash.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                sb.append(next == 'e' ? '=' : next == 'd' ? DELIMITER.charAt(0) : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static int indexOfUnescaped(String text, char c) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The character after a backslash is skipped. In a\\=b the escaped backslash is passed
            // over and the '=' at index 3 is found.
            if (ch == '\\') {
                i++;
            } else if (ch == c) {
                return i;
            }
        }
        return -1;
    }
}
