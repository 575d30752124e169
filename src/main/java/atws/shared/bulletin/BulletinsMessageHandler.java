package atws.shared.bulletin;

import app.bulletin.BulletinViewListener;
import app.bulletin.ReadBulletinsData;
import app.session.Bulletin;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks through the received bulletins for the bulletin screen: which one is shown, next and
 * previous, and marking a bulletin read once it was seen.
 */
public class BulletinsMessageHandler {

    public enum Action {
        NEXT,
        PREVIOUS
    }

    private final List<Bulletin> m_bulletins;
    private final ReadBulletinsData m_readData;
    private BulletinViewListener m_viewListener;
    private int m_position = -1;

    public BulletinsMessageHandler(List<Bulletin> bulletins, ReadBulletinsData readData) {
        m_bulletins = new ArrayList<>(bulletins);
        m_readData = readData;
    }

    public void setViewListener(BulletinViewListener listener) {
        m_viewListener = listener;
    }

    public int getCount() {
        return m_bulletins.size();
    }

    public int getPosition() {
        return m_position;
    }

    public boolean hasSelection() {
        return m_position >= 0 && m_position < m_bulletins.size();
    }

    public boolean hasNext() {
        return m_position + 1 < m_bulletins.size();
    }

    public boolean hasPrevious() {
        return m_position > 0;
    }

    public Bulletin getCurrentBulletin() {
        return hasSelection() ? m_bulletins.get(m_position) : null;
    }

    /**
     * Selects the first unread bulletin (with unreadFirst), else the first one.
     */
    public Bulletin getStartBulletin(boolean unreadFirst) {
        if (m_bulletins.isEmpty()) {
            m_position = -1;
            return null;
        }
        m_position = 0;
        if (unreadFirst && m_readData != null) {
            for (int i = 0; i < m_bulletins.size(); i++) {
                if (m_readData.isUnread(m_bulletins.get(i))) {
                    m_position = i;
                    break;
                }
            }
        }
        return m_bulletins.get(m_position);
    }

    /**
     * Selects the bulletin with that id; an unknown id falls back to the start bulletin.
     */
    public Bulletin getBulletinById(int orderId) {
        for (int i = 0; i < m_bulletins.size(); i++) {
            if (m_bulletins.get(i).getOrderId() == orderId) {
                m_position = i;
                return m_bulletins.get(i);
            }
        }
        return getStartBulletin(true);
    }

    public void navigate(Action action) {
        if (action == Action.NEXT && hasNext()) {
            m_position++;
        } else if (action == Action.PREVIOUS && hasPrevious()) {
            m_position--;
        } else {
            return;
        }
        if (m_viewListener != null) {
            m_viewListener.onBulletinChanged(getCurrentBulletin());
        }
    }

    /**
     * The bulletin was on screen long enough to count as read.
     */
    public boolean handleBulletin(Bulletin bulletin) {
        return m_readData != null && m_readData.markAsRead(bulletin);
    }
}
