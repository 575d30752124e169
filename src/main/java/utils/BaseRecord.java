package utils;

import app.fix.FixMessage;

/**
 * A record backed by a server message: its fields are read from the message, which a newer
 * version of the record replaces.
 */
public abstract class BaseRecord extends AccountKey {

    public BaseRecord(FixMessage message) {
        super(message);
    }

    /**
     * The number in the text, or null when there is none: "123" gives 123, "" and "x" give null.
     */
    public static Long parseId(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public FixMessage getMessage() {
        return m_msg;
    }

    public void setMessage(FixMessage message) {
        m_msg = message;
    }

    /**
     * Takes the other record's message and id.
     */
    public void copyFrom(BaseRecord other) {
        setMessage(other.getMessage());
        id = other.getId();
    }

    public String getFieldValue(int tag) {
        return m_msg != null ? m_msg.getFieldValue(tag) : null;
    }
}
