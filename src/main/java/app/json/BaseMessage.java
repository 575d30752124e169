package app.json;

import feature.fyi.lib.model.IJSONMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import messaging.MessageType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON message of a type and version: its field values in the order they were put, read from a
 * received object with decode and written with toJson.
 */
public abstract class BaseMessage implements IJSONMessage {

    private static final String TYPE_KEY = "type";
    private static final String VERSION_KEY = "version";
    private static final String PERSISTED_KEY = "persisted";

    private final MessageType m_type;
    private final int m_version;
    private final boolean m_persistedMessage;
    private final Map<MessageField, Object> m_values = new LinkedHashMap<>();
    private IMessageSubtype m_encodedSubtype;

    public BaseMessage(MessageType type, int version) {
        this(type, version, false);
    }

    /**
     * A persisted message is one the server keeps (a subscription), and says so in its JSON.
     */
    public BaseMessage(MessageType type, int version, boolean persistedMessage) {
        m_type = type;
        m_version = version;
        m_persistedMessage = persistedMessage;
    }

    public abstract IMessageSubtype getSubtype();

    /**
     * The subtype last stored through an encoding, null when none was.
     */
    public IMessageSubtype readSubtype() {
        return m_encodedSubtype;
    }

    /**
     * Reads the listed fields that the object has. Elements of list fields go to onListElement one
     * by one; other values are kept as they came (a list of strings as a List).
     */
    public void decode(JSONObject json, MessageField[] fields) {
        if (json == null || fields == null) {
            return;
        }
        for (MessageField field : fields) {
            Object raw = field.read(json);
            if (raw == null) {
                continue;
            }
            if (field instanceof MessageField.Key) {
                MessageField.Key key = (MessageField.Key) field;
                if (raw instanceof JSONArray) {
                    JSONArray array = (JSONArray) raw;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject element = array.optJSONObject(i);
                        if (element != null) {
                            onListElement(key, element);
                        }
                    }
                } else if (raw instanceof JSONObject) {
                    onListElement(key, (JSONObject) raw);
                }
            } else if (raw instanceof JSONArray) {
                JSONArray array = (JSONArray) raw;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.opt(i));
                }
                m_values.put(field, list);
            } else {
                m_values.put(field, raw);
            }
        }
    }

    /**
     * One element of a received list field. Kept as it came unless a subclass turns it into a
     * message.
     */
    @SuppressWarnings("unchecked")
    public void onListElement(MessageField.Key field, JSONObject element) {
        Object list = m_values.get(field);
        if (!(list instanceof List)) {
            list = new ArrayList<>();
            m_values.put(field, list);
        }
        ((List<Object>) list).add(element);
    }

    public void putString(MessageField field, String value) {
        m_values.put(field, value);
    }

    public void putInt(MessageField field, int value) {
        m_values.put(field, value);
    }

    public void putBoolean(MessageField field, boolean value) {
        m_values.put(field, value);
    }

    public void putStrings(MessageField field, Collection<String> values) {
        m_values.put(field, new ArrayList<>(values));
    }

    public void putMessages(MessageField field, Collection<? extends BaseMessage> messages) {
        m_values.put(field, new ArrayList<>(messages));
    }

    /**
     * Stores the subtype under the field as the encoding writes it, and remembers it for
     * readSubtype.
     */
    public void putEncoded(MessageField field, IMessageSubtype subtype, EncodeTypeValue encodeType) {
        m_encodedSubtype = subtype;
        m_values.put(field, encodeType.valueOf(subtype));
    }

    public Object getValue(MessageField field) {
        return m_values.get(field);
    }

    @Override
    public JSONObject toJson(EncodeTypeValue encodeType) {
        JSONObject json = new JSONObject();
        try {
            json.put(TYPE_KEY, encodeType.valueOf(m_type));
            json.put(VERSION_KEY, m_version);
            if (m_persistedMessage) {
                json.put(PERSISTED_KEY, true);
            }
            for (Map.Entry<MessageField, Object> entry : m_values.entrySet()) {
                json.put(entry.getKey().key(), toJsonValue(entry.getValue(), encodeType));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("can't encode " + this, e);
        }
        return json;
    }

    private static Object toJsonValue(Object value, EncodeTypeValue encodeType) {
        if (value instanceof BaseMessage) {
            return ((BaseMessage) value).toJson(encodeType);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item, encodeType));
            }
            return array;
        }
        if (value instanceof MessageType) {
            return encodeType.valueOf((MessageType) value);
        }
        return value == null ? JSONObject.NULL : value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + m_type.jsonValue() + ", version=" + m_version + ", values=" + m_values.keySet() + "]";
    }
}
