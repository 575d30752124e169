package utils;

import app.fix.FixMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An entry of an order book read from its server message, keyed by the id the message carries
 * (loadId), or by defaultId when it carries none.
 */
public abstract class AccountKey implements OrderEntry, BaseMessage {

    public FixMessage m_msg;
    public Object id;

    public AccountKey(FixMessage message) {
        m_msg = message;
        Object loaded = message != null ? loadId(message) : null;
        id = loaded != null ? loaded : defaultId();
    }

    /**
     * The id the message carries, or null.
     */
    public abstract Object loadId(FixMessage message);

    /**
     * The id of an entry whose message has none.
     */
    public Object defaultId() {
        return null;
    }

    public Object getId() {
        return id;
    }

    /**
     * The fields of the entry's message, in message order.
     */
    public List getTagBlocks() {
        return m_msg != null ? m_msg.getFields() : new ArrayList();
    }

    /**
     * Takes what only the previous version of this entry knew: its id, when this version's
     * message brought none.
     */
    public void mergeFrom(AccountKey previous) {
        if (previous != null && (id == null || Objects.equals(id, defaultId()))) {
            id = previous.id;
        }
    }
}
