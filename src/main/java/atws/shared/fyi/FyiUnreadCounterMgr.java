package atws.shared.fyi;

import atws.shared.app.BaseClient;
import atws.shared.intro.FyiIntroManager;

import fyi.TradePageCounterAdapter;

/**
 * The number of unread FYI notifications of the logged-in user, as the header's notification icon
 * shows it.
 */
public final class FyiUnreadCounterMgr {

    private FyiUnreadCounterMgr() {
    }

    /**
     * The unread count as text: the unread notifications from the server and the app's own unread
     * FYI intros; "0" when there is none.
     */
    public static String getCountWithZero() {
        TradePageCounterAdapter counter = BaseClient.getInstance().getFyiCounterInstance();
        if (counter == null) {
            return "0";
        }
        FyiIntroManager introManager = counter.getIntroManager();
        return String.valueOf(counter.getUnreadCount() + (introManager != null ? introManager.getCount() : 0));
    }
}
