package app.json;

import org.json.JSONObject;

/**
 * One field of a JSON message: the key it is written under. Fields are compared by identity, so
 * each field is one shared constant.
 */
public class MessageField {

    private final String m_key;

    public MessageField(String key) {
        m_key = key;
    }

    public final String key() {
        return m_key;
    }

    /**
     * The raw value of this field in the object, null when absent or JSON null.
     */
    public Object read(JSONObject json) {
        Object value = json.opt(m_key);
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_key + "]";
    }

    /**
     * A field holding a list of messages: on decoding, each element is handed to the message.
     */
    public static class Key extends MessageField {
        public Key(String key) {
            super(key);
        }
    }

    /**
     * A field holding one nested object or a list of them: on parsing, each object is handed to
     * the node.
     */
    public static class FieldKey extends MessageField {
        public FieldKey(String key) {
            super(key);
        }
    }
}
