package fields;

import app.json.MessageField;

import java.util.Calendar;
import java.util.TimeZone;

import messaging.MessageNode;

/**
 * Typed fields of JSON message nodes; each reads its value from the node that parsed it.
 */
public final class FieldTypes {

    private FieldTypes() {
    }

    /**
     * A field holding a nested object or a list of them (each becomes a child node).
     */
    public static class ObjectField extends MessageField.FieldKey {
        public ObjectField(String key) {
            super(key);
        }
    }

    /**
     * A text field; null when it did not arrive.
     */
    public static class TextField extends MessageField {
        public TextField(String key) {
            super(key);
        }

        public String getValue(MessageNode node) {
            Object value = node.getFieldValue(this);
            return value == null ? null : value.toString();
        }
    }

    /**
     * A date: a number is taken as milliseconds since 1970, "yyyyMMdd" text as that day's start
     * in UTC. A missing or unreadable date gives 0.
     */
    public static class DateField extends MessageField {
        public DateField(String key) {
            super(key);
        }

        public long getValue(MessageNode node) {
            Object value = node.getFieldValue(this);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value == null) {
                return 0L;
            }
            String text = value.toString().trim();
            if (text.length() == 8 && text.chars().allMatch(Character::isDigit)) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.clear();
                calendar.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(4, 6)) - 1, Integer.parseInt(text.substring(6, 8)));
                return calendar.getTimeInMillis();
            }
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
    }

    /**
     * A yes/no flag: true for a true boolean, a non-zero number, or "true", "Y" or "1" as text.
     * Missing is false.
     */
    public static class RegularField extends MessageField {
        public RegularField(String key) {
            super(key);
        }

        public boolean getValue(MessageNode node) {
            Object value = node.getFieldValue(this);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            if (value == null) {
                return false;
            }
            String text = value.toString().trim();
            return "true".equalsIgnoreCase(text) || "Y".equalsIgnoreCase(text) || "1".equals(text);
        }
    }
}
