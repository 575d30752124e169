package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import account.Account;
import app.configmenu.PageConfigDialog;
import app.nav.ActivityDialogs;
import app.quoteinfo.ui.BboExchangesDialog;
import app.quoteinfo.ui.SnapshotDialog;
import app.attrs.TwsPlatform;
import atws.activity.navmenu.BaseNavMenu;
import atws.shared.activity.alerts.AlertDialogs;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContactUsRequest;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.app.AppRestarter;
import atws.shared.app.LogoutManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;
import atws.util.UiUtil;

import contractdetails.bottomsheet.ImpactSnapshotDialog;
import control.AppInitiateReason;
import control.AppType;
import control.Control;

import resources.StringResources;

import utils.CommonUtils2;

/**
 * The part of an activity that every screen shares: the navigation drawer wrapped around the
 * content, the dialogs that any screen can show (exit confirmation, complete application) and the
 * alerts shown when the screen comes to the front. BaseActivity creates one per activity through
 * createDelegate and forwards its lifecycle to it. As the screens' dialog builder it hands the ids it
 * doesn't build itself to ActivityDialogs.createDialog and to the builders that stand with their dialogs.
 */
public abstract class ActivityLogic extends ActivityDialogs {

    /** The logout confirmation of the menus' logout button (and of NavMenuHandler while disconnected). */
    public static final int LOGOUT_CONFIRM_DIALOG = 3;

    /** The exit confirmation that NavMenuHandler.confirmExit asks for. */
    public static final int EXIT_CONFIRM_DIALOG = 98;

    /** The "complete your application" notice of AlertDialogs.createConfirmDialog. */
    public static final int COMPLETE_APPLICATION_DIALOG = 101;

    /**
     * What the logic needs from its activity.
     */
    public interface Host {
        boolean allowsDialogs();

        BaseActivity getBaseActivity();

        boolean isTransparent();

        boolean isSubscriptionVisible();

        BaseSubscription getSubscription4();

        Activity getActivity();

        default BaseSubscription getSubscription() {
            return getSubscription4();
        }

        /**
         * Called each time the activity comes to the front with its logic active.
         */
        default void onReady() {
        }
    }

    public final Host host;
    public BaseNavMenu navMenu;
    public boolean active;
    public boolean alertShown;

    public ActivityLogic(Host host) {
        this.host = host;
    }

    public Host getHost() {
        return host;
    }

    /**
     * Builds the drawer menu around the content of the activity.
     */
    public abstract BaseNavMenu createNavMenu(View view, BaseActivity activity);

    /**
     * Shown when the user asks for an action that the current account can't do yet.
     */
    public abstract void showActivityAlert(Activity activity);

    /**
     * Wraps the content in the navigation drawer and returns the view to set as content.
     */
    public View attachNavMenu(View contentView, BaseActivity activity) {
        navMenu = createNavMenu(contentView, activity);
        return navMenu != null ? navMenu.getDrawerLayout() : contentView;
    }

    public BaseNavMenu getNavMenu() {
        return navMenu;
    }

    public BaseNavMenu getDrawerMenu() {
        return navMenu;
    }

    public TwsPlatform getPlatform() {
        return TwsPlatform.requireInstance();
    }

    public boolean isMenuShown() {
        DrawerLayout drawer = navMenu != null ? navMenu.getDrawerLayout() : null;
        return drawer != null && drawer.isDrawerOpen(GravityCompat.START);
    }

    public void refreshNavMenu() {
        if (navMenu != null) {
            navMenu.refresh();
        }
    }

    /**
     * The activity came to the front: the menu follows the data again and the alerts are shown.
     */
    public void activateActivity() {
        active = true;
        if (navMenu != null) {
            navMenu.onShow();
        }
        onSubscriptionReady(host);
        host.onReady();
        BaseActivity activity = host.getBaseActivity();
        if (activity != null && host.allowsDialogs() && !shouldSkipDisclaimer()) {
            showAlerts(activity);
        }
    }

    /**
     * The screen's subscription is ready to serve this activity: it is attached to it, and a
     * visible subscription also requests its data now (subscribe(Activity)).
     */
    public void onSubscriptionReady(Host host) {
        BaseSubscription subscription = host.getSubscription();
        if (BaseSubscription.isInvalid(subscription)) {
            return;
        }
        Activity activity = host.getActivity();
        subscription.attachActivity(activity);
        if (host.isSubscriptionVisible()) {
            subscription.subscribe(activity);
        }
    }

    /**
     * True when the screen shows its own dialog at the front, so the alerts wait.
     */
    public boolean shouldSkipDisclaimer() {
        return false;
    }

    /**
     * After onResume has run: the menu reflects the features and accounts of now.
     */
    public void refreshState() {
        if (active) {
            refreshNavMenu();
        }
    }

    public void refresh() {
        if (navMenu != null) {
            navMenu.refreshList();
        }
    }

    /**
     * The activity goes to the background: the subscription lets it go and keeps its data.
     */
    public void pause() {
        active = false;
        if (navMenu != null) {
            navMenu.onHide();
        }
        BaseSubscription subscription = host.getSubscription4();
        if (!BaseSubscription.isInvalid(subscription)) {
            subscription.pause();
        }
    }

    /**
     * The activity goes away: the menu stops following the data. When the activity finishes for
     * good, a subscription that is not kept for a later screen is destroyed with it.
     */
    public void handlePause() {
        active = false;
        if (navMenu != null) {
            navMenu.unregisterListeners();
        }
        Activity activity = host.getActivity();
        BaseSubscription subscription = host.getSubscription4();
        if (activity != null && activity.isFinishing() && !BaseSubscription.isInvalid(subscription) && !subscription.isPersistent()) {
            subscription.destroy(activity);
        }
    }

    /**
     * On save the subscription of a visible screen stays subscribed, so the recreated activity
     * finds its data.
     */
    public void restoreSubscriptions() {
        BaseSubscription subscription = host.getSubscription4();
        if (!BaseSubscription.isInvalid(subscription) && host.isSubscriptionVisible() && !subscription.isDestroyed()) {
            subscription.setActive(true);
        }
    }

    public void onFragmentAttached() {
        refreshNavMenu();
    }

    public void onKeyUp(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && navMenu != null) {
            navMenu.toggleDrawer();
        }
    }

    public Dialog buildDialog(int id, Bundle args) {
        BaseActivity activity = host.getBaseActivity();
        if (activity == null) {
            return null;
        }
        switch (id) {
            case LOGOUT_CONFIRM_DIALOG:
                return BaseUIUtil.createDialog(activity, activity.getString(R.string.logout) + "?", R.string.logout, R.string.CANCEL,
                        () -> LogoutManager.logout(AppInitiateReason.USER_LOGOUT), null);
            case EXIT_CONFIRM_DIALOG:
                return UiUtil.createExitDialog(activity);
            case COMPLETE_APPLICATION_DIALOG:
                return AlertDialogs.createConfirmDialog(activity);
            case 82:
                // the page menu of a screen that offers one (BaseActivity.onPageConfigMenuClick)
                return activity instanceof ConfigMenuSupport ? new PageConfigDialog(activity, (ConfigMenuSupport) activity, false, 0) : null;
            default:
                return handOnDialog(id, args, activity);
        }
    }

    /** The managed dialogs that screens show by id and whose builders stand with the dialogs themselves. */
    public Dialog handOnDialog(int id, Bundle args, BaseActivity activity) {
        switch (id) {
            case 105:
                // the trading notice of the classic contract details' first open; the screen adds its dismiss
                return BaseUIUtil.createMessageDialog(activity, activity.getString(R.string.TRADING_NOTICE), 0, 0, null, null);
            case 218: {
                // the language changed (LanguageManager): it is applied at the app's next start
                Dialog dialog = BaseUIUtil.createTitledDialog(activity, args.getString("LANGUAGE_NAME") + "\n"
                        + StringResources.getString(R.string.RESTART_APP_ALERT_TITLE, "${mobileTws}"), R.string.OK, R.string.CANCEL,
                        () -> AppRestarter.restart(true), null, activity.getString(R.string.language));
                dialog.setOnDismissListener(d -> activity.removeDialog(id));
                return dialog;
            }
            case 193:
                // the option chain's expirations failure with the text that the chain got
                return BaseUIUtil.createErrorDialog(activity, id, args.getString("fail_dialog_text_key"));
            case 122:
                return AppType.impact() ? ImpactSnapshotDialog.create7(activity, args) : SnapshotDialog.create(activity, args);
            case 123:
                return BboExchangesDialog.create(activity, args);
            case 135:
                return ContactUsRequest.createErrorDialog(activity, args);
            case 189:
            case 204:
                return PermissionsManager.createPermissionDialog(id, activity);
            default:
                return createDialog(id, args, activity);
        }
    }

    public void onDialogPrepared(int id, Dialog dialog, Bundle args) {
        if (id == COMPLETE_APPLICATION_DIALOG) {
            alertShown = true;
        }
    }

    /**
     * A screen may hold the user back (a blocking dialog is up); subclasses tell.
     */
    public boolean isBlocked() {
        return false;
    }

    /**
     * The user was held back: explain why.
     */
    public void showAlert(Activity activity) {
        if (isBlocked()) {
            return;
        }
        if (isApplicationPending()) {
            showActivityAlert(activity);
        }
    }

    /**
     * Shows the alerts that wait for the user, once per screen.
     */
    /** The screen's own dialog was declined: the alerts it held back are shown now. */
    public void notifyRejected(BaseActivity activity) {
        if (activity != null && host.allowsDialogs()) {
            showAlerts(activity);
        }
    }

    public void showAlerts(AlertDialogs.AlertHost host) {
        if (alertShown || !host.isActive()) {
            return;
        }
        if (isApplicationPending()) {
            alertShown = true;
            host.getActivity2().showDialog(COMPLETE_APPLICATION_DIALOG);
        }
    }

    /**
     * Called when the session needs a refresh: shows the session dialog when the activity may show
     * dialogs. False tells the caller that no dialog was shown.
     */
    public boolean showSessionDialog(BaseActivity activity) {
        if (!host.allowsDialogs() || isBlocked() || activity.isFinishing()) {
            return false;
        }
        if (isApplicationPending()) {
            activity.showDialog(COMPLETE_APPLICATION_DIALOG);
            return true;
        }
        return false;
    }

    public static boolean isApplicationPending() {
        Control control = Control.getInstance();
        Account account = control != null ? control.getCurrentAccount() : null;
        boolean pending = account != null && account.isPending();
        if (pending && CommonUtils2.isLogEnabled()) {
            CommonUtils2.logDebug("ActivityLogic: account " + account + " has a pending application");
        }
        return pending;
    }
}
