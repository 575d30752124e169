package common;

import java.util.Objects;

/**
 * The place of a row in a list: its index and the key of the row found there. The index is a
 * hint; the key tells whether the row at that index is still the same one.
 */
public final class AccountKey {

    private final int m_index;
    private final String m_key;

    public AccountKey(int index, String key) {
        m_index = index;
        m_key = key;
    }

    public int getIndex() {
        return m_index;
    }

    public String getKey() {
        return m_key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccountKey)) return false;
        AccountKey other = (AccountKey) o;
        return m_index == other.m_index && Objects.equals(m_key, other.m_key);
    }

    @Override
    public int hashCode() {
        return 31 * m_index + (m_key != null ? m_key.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AccountKey[" + m_index + ":" + m_key + "]";
    }
}
