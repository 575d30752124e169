package messaging;

import app.json.MessageField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of a received JSON message tree: the values of its fields, and the nested objects of its
 * object fields, which subclasses turn into child nodes in handleField.
 */
public abstract class MessageNode {

    private final MessageType m_type;
    private final int m_version;
    private final boolean m_persisted;
    private final Map<MessageField, Object> m_values = new LinkedHashMap<>();

    public MessageNode(MessageType type, int version, boolean persisted) {
        m_type = type;
        m_version = version;
        m_persisted = persisted;
    }

    public MessageType getBaseType() {
        return m_type;
    }

    public MessageType getMessageType() {
        return m_type;
    }

    /**
     * Reads the listed fields that the source has. Each object of an object field (one object or
     * an array of them) goes to handleField; other values are kept as they came.
     */
    public void parseFields(JSONObject source, MessageField[] fields) {
        if (source == null || fields == null) {
            return;
        }
        for (MessageField field : fields) {
            Object raw = field.read(source);
            if (raw == null) {
                continue;
            }
            if (field instanceof MessageField.FieldKey) {
                MessageField.FieldKey key = (MessageField.FieldKey) field;
                if (raw instanceof JSONArray) {
                    JSONArray array = (JSONArray) raw;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject element = array.optJSONObject(i);
                        if (element != null) {
                            handleField(key, element);
                        }
                    }
                } else if (raw instanceof JSONObject) {
                    handleField(key, (JSONObject) raw);
                }
            } else {
                m_values.put(field, raw);
            }
        }
    }

    /**
     * An object of an object field that no subclass took: kept as the field's value (a list when
     * several arrive).
     */
    @SuppressWarnings("unchecked")
    public void handleField(MessageField.FieldKey field, JSONObject source) {
        Object current = m_values.get(field);
        if (current == null) {
            m_values.put(field, source);
        } else if (current instanceof List) {
            ((List<Object>) current).add(source);
        } else {
            List<Object> list = new ArrayList<>();
            list.add(current);
            list.add(source);
            m_values.put(field, list);
        }
    }

    /**
     * The raw value of the field, null when it did not arrive.
     */
    public Object getFieldValue(MessageField field) {
        return m_values.get(field);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + m_type.jsonValue() + ", version=" + m_version + ", persisted=" + m_persisted + ", fields=" + m_values.keySet() + "]";
    }
}
