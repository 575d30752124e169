/*
 * Debug menu actions that set one-shot flags on the companion objects of the watchlist
 * subscriptions and then show a short toast naming the request affected. Each of the five public
 * static lambda fields forwards its activity to the matching static fail method. The instance
 * getters return those same shared lambdas, so code can reach them through INSTANCE or through the
 * static fields. The flags live on the subscription companions, so setting one affects whichever
 * subscription next reads it, not only the current activity.
 */
package atws.activity.base;

import android.app.Activity;
import android.widget.Toast;

import atws.activity.quotes.edit2.WatchlistEditorSubscription;
import atws.activity.quotes.managewatchlist.ManageWatchlistsSubscription;

public final class FailureHotkeys {
    /**
     * Only needed to call the instance getters below; the class keeps no per-instance state.
     */
    public static final FailureHotkeys INSTANCE = new FailureHotkeys();
    /**
     * Each lambda matches DebugMenuActions.ActivityAction and only forwards the activity it is
     * invoked with, so the fail methods stay callable directly as well.
     */
    public static final DebugMenuActions.ActivityAction wlListHotkey = (activity) -> FailureHotkeys.failWlListRequest(activity);
    public static final DebugMenuActions.ActivityAction wlRemoveHotkey = (activity) -> FailureHotkeys.failWlRemoveRequest(activity);
    public static final DebugMenuActions.ActivityAction wlHideHotkey = (activity) -> FailureHotkeys.failWlHideRequest(activity);
    public static final DebugMenuActions.ActivityAction wlImportHotkey = (activity) -> FailureHotkeys.failWlImportRequest(activity);
    public static final DebugMenuActions.ActivityAction editorInitHotkey = (activity) -> FailureHotkeys.failEditorInitRequest(activity);

    public static final void failWlHideRequest(Activity activity) {
        // The flag is set before the toast is shown, and the activity serves only as the toast's
        // context.
        ManageWatchlistsSubscription.Companion.setSkipHideOnce(true);
        Toast.makeText(activity, "First manage wl hide request will now fail.", Toast.LENGTH_SHORT).show();
    }

    public static final void failWlImportRequest(Activity activity) {
        ManageWatchlistsSubscription.Companion.setSkipImportOnce(true);
        Toast.makeText(activity, "First manage wl import request will now fail.", Toast.LENGTH_SHORT).show();
    }

    public static final void failWlListRequest(Activity activity) {
        // Unlike the other methods, this one calls setReadyFlag rather than a skip-once setter;
        // the toast text is the same kind of message.
        ManageWatchlistsSubscription.Companion.setReadyFlag(true);
        Toast.makeText(activity, "First manage wl list request will now fail.", Toast.LENGTH_SHORT).show();
    }

    public static final void failWlRemoveRequest(Activity activity) {
        ManageWatchlistsSubscription.Companion.setSkipDeleteOnce(true);
        Toast.makeText(activity, "First manage wl remove request will now fail.", Toast.LENGTH_SHORT).show();
    }

    public static final void failEditorInitRequest(Activity activity) {
        // This flag belongs to the editor subscription's companion, not the manage-watchlists one
        // used by the other four methods.
        WatchlistEditorSubscription.Companion.setSkipNextLoad(true);
        Toast.makeText(activity, "First watchlist editor initialization will now fail.", Toast.LENGTH_SHORT).show();
    }

    public final DebugMenuActions.ActivityAction getWlHideHotkey() {
        return wlHideHotkey;
    }

    public final DebugMenuActions.ActivityAction getWlImportHotkey() {
        return wlImportHotkey;
    }

    public final DebugMenuActions.ActivityAction getWlListHotkey() {
        return wlListHotkey;
    }

    public final DebugMenuActions.ActivityAction getWlRemoveHotkey() {
        return wlRemoveHotkey;
    }

    public final DebugMenuActions.ActivityAction getEditorInitHotkey() {
        return editorInitHotkey;
    }
}
