package messaging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * The settings a client sends to the server in one configuration request, by key ("fxp" FX
 * precision, "pfxo" precise FX orders, "ipv" position values in base currency, "ct" theme...),
 * in the order they were put.
 */
public class MessageFields {

    private static final String FX_PRECISION = "fxp";
    private static final String PRECISE_FX_ORDERS = "pfxo";
    private static final String POSITION_VALUES = "ipv";

    private final Map<String, Object> m_values = new LinkedHashMap<>();

    public MessageFields put(String key, Object value) {
        m_values.put(key, value);
        return this;
    }

    public MessageFields putString(String key, String value) {
        return put(key, value);
    }

    public MessageFields putBoolean(String key, Boolean value) {
        return put(key, value);
    }

    /**
     * True when this request does not touch precise FX orders, so their setting stays as it is.
     */
    public boolean isIpHidden() {
        return !m_values.containsKey(PRECISE_FX_ORDERS);
    }

    public boolean isFxAvailable() {
        return m_values.containsKey(FX_PRECISION);
    }

    public boolean isIpvAvailable() {
        return m_values.containsKey(POSITION_VALUES);
    }

    /**
     * The settings with no local copy (for example the theme) are only kept by the server; the
     * base step records which of them were applied.
     */
    public void applyBase() {
        StringBuilder keys = new StringBuilder();
        for (String key : m_values.keySet()) {
            if (!FX_PRECISION.equals(key) && !PRECISE_FX_ORDERS.equals(key) && !POSITION_VALUES.equals(key)) {
                keys.append(keys.length() > 0 ? "," : "").append(key);
            }
        }
        if (keys.length() > 0) {
            CommonUtils2.logDebug("capability config applied on server: " + keys);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : m_values.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                throw new IllegalArgumentException("can't write " + entry.getKey(), e);
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return "MessageFields" + m_values;
    }
}
