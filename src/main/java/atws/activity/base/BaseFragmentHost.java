package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsToolbar;

import control.Control;

import telemetry.TelemetryAppComponent;

public interface BaseFragmentHost extends DefaultFlags {

    /**
     * Must not return null; ToolbarHelper.applyToolbarState dereferences it.
     */
    Fragment getFragment4();

    /**
     * The fragment under the name the fragment logic and some bottom sheets use.
     */
    default Fragment getFragment() {
        return getFragment4();
    }

    /** The fragment of this host while it is added to its screen, else null. */
    default Fragment getActiveFragment() {
        Fragment fragment = getFragment4();
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    BaseSubscription getSubscription();

    boolean onDialogAction(int dialogId, Dialog dialog, Bundle args);

    View findViewById(int id);

    void setLoading(boolean value);

    default void onMenuCancelled() {
    }

    default boolean canRestoreState(FragmentActivity activity, Bundle savedInstanceState) {
        return true;
    }

    default boolean isFeedbackHidden() {
        // Reads the auth store on every call, so the answer can change between calls.
        return Control.getInstance().getAuthStore().isFeedbackHidden();
    }

    /** The feedback icon may show on this screen: the server doesn't hide feedback. */
    default boolean isFeedbackSupported() {
        return !isFeedbackHidden();
    }

    default boolean isSearchVisible() {
        return true;
    }

    /** A screen of the debug menu; the app's own screens say no. */
    default boolean isDebugScreen() {
        return false;
    }

    default boolean handleBulletin(BulletinsMessageHandler bulletinMessage) {
        return false;
    }

    /** The screen gets the subscription of its parent (as onSubscriptionChanged). */
    default void attachSubscription(BaseSubscription subscription) {
        onSubscriptionChanged(subscription);
    }

    default void onSubscriptionChanged(BaseSubscription subscription) {
    }

    default void onResumeFragment() {
    }

    /**
     * The host's activity starts (true) or stops (false); containers pass it on to their children.
     */
    default void onHostStateChanged(boolean start) {
    }

    /**
     * Shown again, for example after the fragment above it was popped: the data is requested anew.
     */
    default void onRefresh() {
        BaseSubscription subscription = getSubscription();
        if (!BaseSubscription.isInvalid(subscription)) {
            subscription.resubscribe();
        }
    }

    /** The shown data changed; a screen that draws it redraws here. */
    default void onUpdate() {
    }

    /**
     * The host joins the given subscription (its activity's) as a shown fragment, unless it has a
     * subscription of its own (a sheet shown over a screen): the screen's stays the screen's.
     */
    default void bindSubscription(BaseSubscription subscription) {
        BaseSubscription own = getSubscription();
        if (own == null || own == subscription) {
            subscription.addHostVisible(this);
        }
    }

    /**
     * Showing and hiding the fragment is reported to telemetry while the user allows telemetry.
     */
    default boolean isTelemetryEnabled() {
        return Control.getInstance().getParametersSink().isTelemetryEnabled();
    }

    /**
     * Called before the activity shows its page configuration menu.
     */
    default void prepareOptionsMenu() {
    }

    /**
     * The answer to the storage permission request that the activity made.
     */
    default void handlePermissionsResult(boolean granted) {
    }

    /**
     * Ready once the fragment is added and its view exists.
     */
    default boolean isFragmentReady() {
        Fragment fragment = getFragment4();
        return fragment.isAdded() && fragment.getView() != null;
    }

    default BaseFragmentLogic getFooter() {
        return null;
    }

    default boolean isLoading() {
        return false;
    }

    /** The subtitle the toolbar shows: getSubtitle. */
    default String getToolbarSubtitle() {
        return getSubtitle();
    }

    /** Whether the screen uses up a back press by itself; true when it did. */
    default boolean canHandleBack() {
        return false;
    }

    default String getSubtitle() {
        return null;
    }

    /**
     * Null leaves the toolbar's current navigation type unchanged.
     */
    default TwsToolbar.NavDefaultDrawable getNavDrawable(TwsToolbar toolbar) {
        return null;
    }

    Activity getActivity();

    Activity getHostActivity();

    default void onActivityResult2(int requestCode, int resultCode, Intent data) {
    }

    default Dialog createDialog(int dialogId, Bundle args, Activity activity) {
        return null;
    }

    default boolean isBackEnabled() {
        return true;
    }

    default boolean isNavigationEnabled() {
        return true;
    }

    default TelemetryAppComponent getTelemetry() {
        // Defaults to the Empty component rather than null, so callers need no null check.
        return TelemetryAppComponent.Empty;
    }

    default Bundle getSavedState() {
        return null;
    }
}
