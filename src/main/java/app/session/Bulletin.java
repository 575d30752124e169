package app.session;

/**
 * One bulletin that the server sent to the client: its local id (what the bulletin screen keeps to
 * reopen it), the server id (what the read marks are kept by; null when the server gave none), the
 * HTML body and whether it is a popup bulletin.
 */
public class Bulletin {

    private final int m_orderId;
    private final Integer m_serverId;
    private final String m_body;
    private final boolean m_popup;

    public Bulletin(int orderId, Integer serverId, String body, boolean popup) {
        m_orderId = orderId;
        m_serverId = serverId;
        m_body = body;
        m_popup = popup;
    }

    public int getOrderId() {
        return m_orderId;
    }

    public Integer getServerId() {
        return m_serverId;
    }

    public boolean hasValidId() {
        return m_serverId != null;
    }

    public boolean isPopup() {
        return m_popup;
    }

    public String getBody() {
        return m_body;
    }

    @Override
    public String toString() {
        return "Bulletin[id=" + m_orderId + ", serverId=" + m_serverId + ", popup=" + m_popup + "]";
    }
}
