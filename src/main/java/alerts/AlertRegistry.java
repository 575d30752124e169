package alerts;

import app.bulletin.ReadBulletinsData;
import app.session.Bulletin;

import atws.shared.persistent.UserPersistentStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bulletins the session received, for the header's notification icon: it tells whether one of
 * them is still unread (the read marks are the user's ReadBulletinsData). Nothing in this part of
 * the program delivers bulletins into it yet.
 */
public class AlertRegistry {

    private static final AlertRegistry s_instance = new AlertRegistry();

    private final List<Bulletin> m_bulletins = new CopyOnWriteArrayList<>();

    public static AlertRegistry instance() {
        return s_instance;
    }

    /** The handlers of the bulletins: this registry. */
    public AlertRegistry getHandlers() {
        return this;
    }

    /**
     * A handler that walks the received bulletins for the bulletin screen, with the user's read
     * marks.
     */
    public atws.shared.bulletin.BulletinsMessageHandler getMessageHandler() {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        ReadBulletinsData readData = storage != null ? storage.getReadBulletins() : null;
        return new atws.shared.bulletin.BulletinsMessageHandler(m_bulletins, readData);
    }

    /** True when a received bulletin is not marked read; without the user's read marks every one counts as new. */
    public boolean hasNewAlerts() {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        ReadBulletinsData readData = storage != null ? storage.getReadBulletins() : null;
        for (Bulletin bulletin : m_bulletins) {
            if (readData == null || readData.isUnread(bulletin)) {
                return true;
            }
        }
        return false;
    }
}
