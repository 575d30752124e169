package atws.shared.fyi;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

/**
 * Opens the notification screens of the app (FYI, TWS push messages, bulletins, the bot) and tells
 * the screens about bulletin changes. The app host provides it (AppFacade.getFyiManager()).
 */
public interface FyiManager {

    void notifyBulletinsUpdated(Activity activity);

    void openFyiScreen(Activity activity, boolean expandLatestUnread);

    void openTwsPushMessages(Activity activity, boolean expandLatestUnread);

    void openBulletinScreen(Activity activity, int orderId);

    void openBot(Activity activity);

    DialogFragment createBulletinDialog();

    void requestRefresh(Activity activity);

    /**
     * Opens the notification source that the header's notification icon stands for.
     * @return true when a screen was opened
     */
    boolean handleHeaderClick();

    // The same actions under the names the callers use.

    default void openFyi(Activity activity, boolean expandLatestUnread) {
        openFyiScreen(activity, expandLatestUnread);
    }

    default void openTwsPush(Activity activity, boolean expandLatestUnread) {
        openTwsPushMessages(activity, expandLatestUnread);
    }

    default void openBulletins(Activity activity, int orderId) {
        openBulletinScreen(activity, orderId);
    }

    default void openForResult(Activity activity, int orderId) {
        openBulletinScreen(activity, orderId);
    }

    default boolean h() {
        return handleHeaderClick();
    }

    default void b(Activity activity, boolean expandLatestUnread) {
        openFyiScreen(activity, expandLatestUnread);
    }
}
