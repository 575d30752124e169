/*
 * Turns nav menu selections into app actions and screen changes for one host activity, and
 * refreshes the menu when features, web-app readiness, configuration or the menu source change.
 * handleNavTarget checks the selected item in a fixed order: click callback, intent extras, link
 * type, link descriptor, then plain navigation through navigate. navigate either reuses the
 * current screen, swaps the host's main fragment, or starts RootContainerActivity through
 * openIntent, which collapses the stack unless the intent carries "no_collapse". Listeners added
 * in the constructor must be removed with unregisterListeners. The static helpers also decide how
 * back presses interact with the drawers and the exit flow.
 */
package atws.activity.navmenu;

import app.attrs.Client;
import app.contracts.SecurityType;
import app.http2.CqeManager;
import app.impact.menu.ImpactMenuFactory;
import app.intro.FeedbackHelper;
import app.nav.ActivityDialogs;
import app.nav.AppFacade;
import app.optionsintent.MultiSelectionIntents;
import app.sso.SsoAuthenticator;
import ia.IaSimulation;
import notifications.NotificationSettings;
import reflection.ClassUtils;
import links.LinkType;

import resources.StringResources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseMarker;
import atws.activity.base.Defaults;
import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.activity.base.Refreshable;
import atws.activity.base.RequestCodeHost;
import atws.activity.base.StateFlags;
import atws.activity.base.BaseActivity;
import atws.activity.converter.CloseCurrenciesActivity;
import atws.activity.converter.ConverterActivity;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.main.UiPoster;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityHandler;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.app.AppActivityHost;
import atws.shared.app.BaseClient;
import atws.shared.app.LogoutManager;
import atws.shared.fyi.NotificationMode;
import atws.shared.options.OptionsUtils;
import atws.shared.persistent.ConfigStorage;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.ui.component.UrlOpener;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;

import control.AllowedFeatures;
import control.AppType;
import control.ChangeListener;
import control.Control;
import control.StatusListener;

import java.util.function.Predicate;

import links.LinksDescriptor;

import navigation2.NavigationHandler;

import ssoserver.SsoAction;

import utils.OrderUiUtils;
import utils.PrefixedLogger2;

import melneno.RestWebAppDescriptor;

/**
 * Connects Activity with the Nav Menu.
 */
public abstract class NavMenuHandler implements ChangeListener, StatusListener, Refreshable, BaseNavMenu2.MenuChangeListener {
    /**
     * The prefix is the runtime subclass's simple name, so log lines show which concrete handler
     * wrote them.
     */
    public final PrefixedLogger2 logger = new PrefixedLogger2(getClass().getSimpleName() + ": ");
    public final AppCompatActivity activity;
    /**
     * Kept so that unregisterListeners removes exactly the auth-store, web-app-ready and config
     * listeners the constructor added; the menu-source listener is added whatever this flag is.
     */
    public final boolean registered;

    public NavMenuHandler(AppCompatActivity activity, boolean registerListeners) {
        this.activity = activity;
        this.registered = registerListeners;
        // Field initializers run before this body, so refreshRunnable is already non-null when it
        // is registered here.
        if (registered) {
            Control.getInstance().getAuthStore().addListener(this);
            RestWebAppDescriptor.addOnReadyListener(refreshRunnable);
            ConfigStorage.instance.addListener(this);
        }
        // unregisterListeners repeats this test, so AppType.impact() must give the same answer
        // both times for the right menu source to lose its listener.
        if (AppType.impact()) {
            ImpactMenuFactory.INSTANCE.addListener(this);
        } else {
            DefaultNavMenu.INSTANCE.addListener(this);
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    public abstract boolean isHandled(String str);

    /**
     * @return true if the back press is handled
     */
    public static boolean handleBack(int keyCode, Activity activity, BaseNavMenu menu) {
        // 8388611 = Gravity.START, 8388613 = Gravity.END
        if (menu != null && menu.getDrawerLayout().isDrawerVisible(GravityCompat.START)) {
            // Each open drawer consumes one press: the start drawer is closed first, and the end
            // drawer is only checked when the start one is not visible.
            menu.getDrawerLayout().closeDrawer(GravityCompat.START);
            return true;
        }
        if (menu != null && menu.getDrawerLayout().isDrawerVisible(GravityCompat.END)) {
            menu.getDrawerLayout().closeDrawer(GravityCompat.END);
            return true;
        }

        // Exit is offered only for KEYCODE_BACK and only for activities that handlesBack accepts.
        if (keyCode == KeyEvent.KEYCODE_BACK && handlesBack(activity)) {
            // An activity whose default config reports hidden state flags gets the press back
            // unconsumed, so the default back handling runs instead of the exit prompt.
            if ((activity instanceof Defaults) && ((Defaults) activity).getDefaultConfig().filter((Predicate<StateFlags>) (StateFlags sf) -> sf.isHidden()).isPresent()) {
                return false;
            }

            // Otherwise the press is consumed, whether confirmExit toggles the drawer or shows the
            // dialog.
            confirmExit(activity, menu);
            return true;
        }

        // Reached for keys other than back, or for activities that handlesBack rejects.
        return false;
    }

    public static void confirmExit(Activity activity, BaseNavMenu menu) {
        // With the open-menu-on-back setting on, nothing happens when menu is null; otherwise the
        // activity's managed dialog with id 98 is shown.
        if (ConfigStorage.instance.openMenuOnBack()) {
            if (menu != null) {
                menu.toggleDrawer();
            }
        } else {
            activity.showDialog(98);
        }
    }

    @Override
    public void onChanged(AllowedFeatures value, boolean changed) {
        // Refreshes only when the feature set really changed; refreshRunnable moves the work to
        // the UI thread.
        if (changed) {
            refreshRunnable.run();
        }
    }

    /**
     * Name/value status updates trigger nothing here; only feature and menu changes refresh.
     */
    @Override
    public void onUpdate(String name, Object value) {
    }

    @Override
    public void onMenuChanged() {
        refreshRunnable.run();
    }

    public static String getBundleString(Bundle bundle, String key) {
        return bundle != null ? bundle.getString(key) : null;
    }

    private void launchIntent(Intent intent) {
        // Only intents with an explicit component are logged; implicit ones are launched silently.
        if (intent.getComponent() != null) {
            logger.log("Nav Menu " + intent.getComponent().getClassName() + " clicked " + intent, true);
        }

        openIntent(activity, intent);
    }

    private void openOrderEditFor(char side) {
        Intent i = SelectContractIntents.createOrderEditIntent(activity, side, null, false,
                OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION);
        // The "no_collapse" marker makes openIntent start this intent straight from the host
        // without collapsing the activity stack.
        i.putExtra("no_collapse", "true");
        launchIntent(i);
    }

    public static boolean canNavigate(Activity current, Intent intent) {
        return canStartComponent(current, intent);
    }

    public static boolean hasFullAuthChange(Activity current, Intent intent) {
        if (!(current instanceof QueryContractActivity)) {
            return false;
        }

        // Current side counts as full-auth when the extra is present with any value; the target
        // side needs the value to equal the key string itself.
        boolean fullAuthCurrent = getBundleString(current.getIntent().getExtras(), "FULLAUTH_EXTRA") != null;

        boolean fullAuthTarget = "FULLAUTH_EXTRA".equals(getBundleString(intent.getExtras(), "FULLAUTH_EXTRA"));

        // XOR: with no extra on the current screen and the target carrying "FULLAUTH_EXTRA", the
        // result is false ^ true = true, so the screen is treated as a different one and is not
        // reused.
        return fullAuthCurrent ^ fullAuthTarget;
    }

    public static void openIntent(Activity hostActivity, final Intent intent) {
        // Marked intents skip the collapse and start directly from the host activity.
        if (intent.getStringExtra("no_collapse") != null) {
            BaseUIUtil.startActivityWithOptionalResult(hostActivity, intent);
            return;
        }

        ActivityHandler handler = new ActivityHandler() {
            @Override
            public boolean isActivityAttached(Activity target) {
                // The collapser is told the target is attached when that activity already shows
                // the intent's screen, unless it is the root container.
                return canNavigate(target, intent) && !(target instanceof RootContainerActivity);
            }

            @Override
            public void onActivityVisibility(Activity target, boolean toForeground) {
                // The intent is launched from the reported activity only when it goes to the
                // background, not when it comes to the foreground.
                if (!toForeground && target != null)
                    BaseUIUtil.startActivityWithOptionalResult(target, intent);
            }
        };

        // The collapse targets NavMenuBlankActivity, and the handler above decides where the
        // intent finally starts.
        ActivityCollapser.getInstance().collapseWithCallback(hostActivity, NavMenuBlankActivity.class, handler);
    }

    public static boolean isTransactionHistoryOpen(Activity current) {
        if (current instanceof TransactionHistoryActivity) {
            // Only a transaction history screen that is showing its search counts here, which
            // keeps canStartComponent from treating it as already open.
            return ((TransactionHistoryActivity) current).shouldShowSearch();
        }
        return false;
    }

    /** The screens that carry the navigation menu are the BaseMarker ones. */
    public static boolean hasNavMenu(Activity activity) {
        return activity instanceof BaseMarker;
    }

    public static boolean handlesBack(Object activity) {
        // Non-guarded BaseMarker screens always qualify; a GuardedActivity such as MtaActivity
        // qualifies only while hasPendingWork is true.
        return activity instanceof BaseMarker
                && (!(activity instanceof GuardedActivity) || ((GuardedActivity) activity).hasPendingWork());
    }

    public static boolean canStartComponent(Activity current, Intent intent) {
        // True means the current activity already shows the intent's component: it must have an
        // explicit component, match the class name, not be transaction history showing search, and
        // not switch full-auth mode.
        return intent.getComponent() != null
                && ActivityCollapser.isActivityNamed(current, intent.getComponent().getClassName())
                && !isTransactionHistoryOpen(current)
                && !hasFullAuthChange(current, intent);
    }

    public final void navigate(Class activityClass, SsoAction ssoServer, Intent originalIntent) {
        Bundle extras = null;
        if (originalIntent != null) {
            extras = originalIntent.getExtras();
        }

        // The visible activity may differ from this handler's activity, and the already-open check
        // runs against the visible one.
        Activity current = ActivityDialogs.getCurrentActivity();
        // Branch order matters: an activity class wins over an SSO action, and the intent is used
        // only when both are null.
        if (activityClass != null) {
            if (activity instanceof NavigationHandler) {
                ((NavigationHandler) activity).openScreen(activityClass, extras);
            } else if (activity instanceof FragmentHostActivity) {
                BaseFragmentHost fragment = ((FragmentHostActivity) activity).getMainFragment();
                // An existing main fragment of the same class is reconfigured with the extras in
                // place; a new root container starts when the class differs or
                // configureMainFragment returns false.
                boolean shouldRecreate = fragment == null || !ClassUtils.isSameClass(activityClass, fragment.getClass());
                if (shouldRecreate || !((FragmentHostActivity) activity).configureMainFragment(extras)) {
                    startRootContainer(extras, activityClass);
                }
            } else {
                startRootContainer(extras, activityClass);
            }
        } else if (ssoServer != null) {
            SsoAuthenticator.openSsoByType(activity, ssoServer);
        } else if ((originalIntent != null) && (originalIntent.getComponent() != null) && canStartComponent(current, originalIntent)) {
            // A screen that is already open is reconfigured with the new intent if it is a
            // RequestCodeHost; otherwise the click is only logged and dropped.
            if (current instanceof RequestCodeHost)
                ((RequestCodeHost) current).reconfigure(originalIntent);
            else
                logger.log(originalIntent.getComponent().getClassName() + " click ignored due to already opened", true);
        } else if (originalIntent != null) {
            // Reached when the intent has no component or its screen is not the current one.
            launchIntent(originalIntent);
        }
    }

    /**
     * Must mirror the constructor, including the registered flag and the app-type check, or
     * listeners stay attached to singletons.
     */
    public void unregisterListeners() {
        if (registered) {
            Control.getInstance().getAuthStore().removeListener(this);
            RestWebAppDescriptor.removeOnReadyListener(refreshRunnable);
            ConfigStorage.instance.removeListener(this);
        }
        if (AppType.impact()) {
            ImpactMenuFactory.INSTANCE.removeListener(this);
        } else {
            DefaultNavMenu.INSTANCE.removeListener(this);
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Hosts that are UiPosters queue the navigation through post2, so for MtaActivity it waits for
     * the fragment's postWhenReady; other hosts handle it at once.
     */
    public void navigateOnReady(final NavMenuItem2 navTarget) {
        if (activity instanceof UiPoster) {
            ((UiPoster) activity).post2(new Runnable() {
                @Override
                public void run() {
                    navigateWithTarget(navTarget);
                }
            });
        } else {
            handleNavTarget(navTarget);
        }
    }

    public final void navigateNow(Class activityClass, Intent originalIntent) {
        navigate(activityClass, null, originalIntent);
    }

    public final void navigateWithTarget(NavMenuItem2 navTarget) {
        handleNavTarget(navTarget);
    }

    public final void handleNavTarget(NavMenuItem2 navTarget) {
        // A click callback takes precedence over everything else on the item.
        Runnable onClick = navTarget.getOnClick();
        if (onClick != null) {
            onClick.run();
            return;
        }

        LinksDescriptor linksDescriptor = navTarget.getLinksDescriptor();
        LinkType linkType = navTarget.getTrailingInfo();
        Intent originalIntent = navTarget.getIntent();

        Bundle extras = originalIntent != null ? originalIntent.getExtras() : null;
        if (extras != null) {
            // This marker asks RoRwSwitchLogic first; its callback then runs handleExtras on the
            // same bundle and ignores the context it passes.
            if (extras.get("FULLAUTH_CUSTOM_NAV_EXTRA") != null) {
                final Bundle bundle = extras;
                RoRwSwitchLogic.startWithCallback(activity,
                        arg -> handleExtrasWithContext(bundle, originalIntent, navTarget, arg));
            } else {
                handleExtras(extras, originalIntent, navTarget);
            }
        } else if (linkType != null) {
            // Links are consulted only when the item's intent has no extras.
            SsoAuthenticator.requestUrlViaLinks(activity, linkType);
        } else if (linksDescriptor != null) {
            OrderUiUtils.handleLinkDescriptor(linksDescriptor);
        } else {
            navigate(navTarget.getActivityClass(), navTarget.getSsoServer(), originalIntent);
        }
    }

    public final void handleExtrasWithContext(Bundle bundle, Intent originalIntent, NavMenuItem2 navTarget, Context context) {
        handleExtras(bundle, originalIntent, navTarget);
    }

    /**
     * The first matching key wins, so the order of checks matters; keys tested with get need a
     * non-null value, while containsKey keys match even when mapped to null.
     */
    public void handleExtras(Bundle extras, Intent originalIntent, NavMenuItem2 navTarget) {
        if (extras.get("UPGRADE") != null) {
            Client.getInstance2().startUpgrade();
        } else if (extras.get("LOGOUT") != null) {
            // Logout needs a live connection; otherwise the activity's managed dialog with id 3 is
            // shown instead.
            if (!Client.getInstance2().isConnected()) {
                activity.showDialog(3);
            } else {
                LogoutManager.logout(control.AppInitiateReason.USER_LOGOUT);
            }
        } else if (extras.containsKey("BETA_VERSION_EXTRA")) {
            // Opens a fixed browser page and records a feedback action tagged BETA.
            Client.getInstance2().launchBrowserUrl("https://play.google.com/apps/testing/atws.app", false);
            FeedbackHelper.logFeedbackAction("BETA");
        } else if (extras.get("NOTIFICATION") != null) {
            // originalIntent is non-null here because these extras were read from it;
            // startNotification adds to it.
            startNotification(navTarget.getActivityClass(), originalIntent);
        } else if (extras.get("FULLAUTH_EXTRA") != null) {
            // Plain navigation to the item runs only in RoRwSwitchLogic's callback.
            RoRwSwitchLogic.startWithCallback(activity,
                    arg -> navigateFromContext(navTarget, originalIntent, arg));
        } else if (extras.get("CONVERT_EXTRA") != null) {
            // The host must be a BaseActivity here, and also for close currencies and feedback, or
            // the cast throws.
            ConverterActivity.start((BaseActivity) activity, null);
        } else if (extras.get("IBOT_FEEDBACK") != null) {
            FeedbackHelper.sendFeedback(activity);
        } else if (extras.get("BUY_ORDER_EXPANDABLE") != null) {
            openOrderEditFor('B');
        } else if (extras.get("SELL_ORDER_EXPANDABLE") != null) {
            openOrderEditFor('S');
        } else if (extras.get("BOOK_TRADER_EXPANDABLE") != null) {
            openAlraFen();
        } else if (extras.get("OPTIONS_EXPANDABLE") != null) {
            openOptions();
        } else if (extras.get("CLOSE_CURRENCIES_EXPANDABLE") != null) {
            openCloseCurrencies();
        } else if (extras.containsKey("MANAGE_MY_ACCOUNT_EXTRA")) {
            Toast.makeText(activity, StringResources.getString(R.string.LOGIN_TO_CLIENT_PORTAL), Toast.LENGTH_LONG).show();
        } else if (extras.containsKey("PENDING_PORTAL_TASKS")) {
            // Nothing happens unless the CQE state is available; then its page is opened through
            // SSO.
            if (CqeManager.getCqeManager().getState().isAvailable()) {
                CqeManager cqeManager = CqeManager.getCqeManager();
                BaseClient.getInstance().openSsoPage(activity, cqeManager.getState().getPage());
            }
        } else if (extras.containsKey("INTERACTIVE_ADVISORS_ID")) {
            IaSimulation.open(activity);
        } else if (extras.containsKey("FEEDBACK")) {
            // The feedback title depends on the app type.
            String title = AppType.impact() ? "Account Summary" : "Navigation Menu";
            ((BaseActivity) activity).getMessageHelper().showFeedback(title);
        } else {
            // Items whose extras match no known key fall back to ordinary navigation.
            navigate(navTarget.getActivityClass(), navTarget.getSsoServer(), originalIntent);
        }
    }

    public final void navigateFromContext(NavMenuItem2 navTarget, Intent originalIntent, Context context) {
        navigate(navTarget.getActivityClass(), navTarget.getSsoServer(), originalIntent);
    }

    public final void startNotification(Class activityClass, Intent intent) {
        AppActivityHost activityHost = AppFacade.getTradingIntents().getActivityHost();
        // An absent activity host counts as having no running actions.
        boolean appSideHasRunningActions = activityHost != null && !activityHost.getTaskRunner().getRunningActions().isEmpty();
        // Disabled notification settings give TWS_PUSH; enabled with running actions gives
        // BULLETIN; enabled with none gives FYI.
        NotificationMode mode = !NotificationSettings.getInstance().isEnabled() ? NotificationMode.TWS_PUSH : appSideHasRunningActions ? NotificationMode.BULLETIN : NotificationMode.FYI;
        // The mode is written into the caller's intent before navigate, so the target screen can
        // read it.
        intent.putExtra("atws.fyi.notification_mode", mode.codeName());
        navigate(activityClass, null, intent);
    }

    public void showMessage(final String message) {
        // Same deferral rule as navigateOnReady; either way the message is handed to
        // UrlOpener.openUrl.
        if (activity instanceof UiPoster) {
            ((UiPoster) activity).post2(new Runnable() {
                @Override
                public void run() {
                    showMessageNow(message);
                }
            });
        } else {
            UrlOpener.openUrl(activity, message);
        }
    }

    public final void showMessageNow(String message) {
        UrlOpener.openUrl(activity, message);
    }

    public final void openAlraFen() {
        // Builds a company-search intent that redirects to BOOK_TRADER in single-selection mode,
        // passing six fixed security type codes and the joined tradable-type codes.
        Intent i = SelectContractIntents.createCompanySearchRedirectIntent(
                activity,
                new String[]{SecurityType.INDEX.toString(), SecurityType.BAG.toString(), SecurityType.BOND.toString(),
                        SecurityType.BILL.toString(), SecurityType.FIXED.toString(), SecurityType.FUND.toString()},
                SecurityType.joinCodes(SecurityType.getTradableTypes()),
                RedirectTarget.BOOK_TRADER,
                OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION);

        // Launched without collapsing the stack, like the other order-style shortcuts.
        i.putExtra("no_collapse", "true");
        launchIntent(i);
    }

    public final void openCloseCurrencies() {
        CloseCurrenciesActivity.start(((BaseActivity) activity), "clspcsh");
    }

    public final void openOptions() {
        // Default multi-selection intent, also marked "no_collapse".
        Intent i = MultiSelectionIntents.createDefaultIntent(activity);
        i.putExtra("no_collapse", "true");
        launchIntent(i);
    }

    public final void startRootContainer(Bundle extras, Class fragmentClass) {
        Intent i = new Intent(activity, RootContainerActivity.class);
        // Extras are copied first, so a bundle entry named "atws.root.fragment" is overwritten by
        // the fragment class below.
        if (extras != null)
            i.putExtras(extras);
        i.putExtra("atws.root.fragment", fragmentClass);
        // Goes through launchIntent, so without "no_collapse" it uses the collapsing path in
        // openIntent.
        launchIntent(i);
    }

    public void navigateOnMain(final Class activityClass, final Intent originalIntent) {
        // UiPoster hosts defer through post2; others navigate immediately with no SSO action.
        if (activity instanceof UiPoster) {
            ((UiPoster) activity).post2(new Runnable() {
                @Override
                public void run() {
                    navigateNow(activityClass, originalIntent);
                }
            });
        } else {
            navigate(activityClass, null, originalIntent);
        }
    }

    /**
     * Menu listeners may fire on any thread, so run only posts the refresh to the activity's UI
     * thread.
     */
    public final Runnable refreshRunnable = new Runnable() {
        // Named outer call, because inside this anonymous class a bare refresh() would not clearly
        // reach NavMenuHandler.refresh.
        public final void refreshNow() {
            NavMenuHandler.this.refresh();
        }

        @Override
        public void run() {
            // runOnUiThread runs the refresh at once when already on the UI thread and otherwise
            // queues it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshNow();
                }
            });
        }
    };
}
