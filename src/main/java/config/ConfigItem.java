package config;

/**
 * One server configuration entry asked for by key; the reply fills in its value, or an error text.
 */
public class ConfigItem {
    private final String m_key;
    private String m_value;
    private String m_error;

    public ConfigItem(String key) {
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    public String getError() {
        return m_error;
    }

    public void setError(String error) {
        m_error = error;
    }

    @Override
    public String toString() {
        return m_key + "=" + (m_error != null ? "error:" + m_error : m_value);
    }
}
