/*
 * Hosts the app's root screens as swappable main fragments, passing back presses, keys, menu
 * clicks, toolbar and quote-page queries to whichever RootContainerFragment is current. When
 * keep-alive fragments are allowed, changeFragmentInternal plans a hide, remove or reconfigure
 * step for every visible fragment, then adds or re-shows the target in one committed transaction.
 * A bottom navigation menu is built once views are bound and released when support for it goes
 * away. Listeners registered in onResumeSetup are removed in onPause. An account-menu tooltip and
 * a navigation intro overlay sit on top, and the overlay's state is saved and restored with the
 * activity.
 */
package atws.activity.main;

import links.LinkAvailabilityListener;
import links.LinkType;

import app.attrs.Client;
import app.attrs.SubscriptionMgr;

import app.logging.Logger;
import app.logging.StringUtils;

import app.nav.AppFacade;

import account.Account;
import account.AccountListener;
import account.AccountListener2;
import account.AccountListener3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.ActionMarker;
import atws.activity.base.ActivityLogic;
import atws.activity.base.ActivityNavigationMenu;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseFragmentLogic;
import atws.activity.base.Defaults;
import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.activity.base.Refreshable;
import atws.activity.base.TargetProvider;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.navmenu.BaseNavMenu;
import atws.activity.navmenu.BottomNavigationMenu;
import atws.activity.navmenu.NavMenuHandler;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.portfolio.PortfolioPageNames;
import atws.activity.portfolio.PortfolioPageVisibility;
import atws.activity.quotes.simplified.WatchlistSelectorFragment;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.activity.melneno.restapiwebapp.lens.LensStatesManager;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.userapplstatus.UserApplicationStateBottomSheet;
import atws.impact.userapplstatus.UserApplicationStateManager;
import atws.shared.activity.alerts.AlertDialogs;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.ui.BaseTooltipWindow;
import atws.shared.ui.NavigationIntroOverlay;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;
import atws.util.RootActivity;

import app.ces.CesConfigManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.LinksCache;

import app.http2.CqeNotice;

import orders.view.TransactionHistoryFilter;

import impact.EventTracker;

import app.impact.menu.BottomNavMenuController;

import navigation2.NavigationHandler;

import permissions.PermissionChecker;

import notices.DirectDebitAccount;

import app.quotes2.QuotePageHost;
import app.quotes2.QuotePageModel;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesPresenter;

import resources.StringResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.CoreUtils;
import utils.OptionalValue;

public class RootContainerActivity extends FragmentHostActivity implements GuardedActivity, TargetProvider, ConfigMenuSupport, TransactionHistoryFilter,
        Defaults, UiPoster, QuotesPresenter, BaseTooltipWindow.ConfirmListener, IHomePageNavigationActivity, PortfolioPageVisibility, NavigationHandler,
        TwsToolbar.NavDrawableListener {

    /**
     * Navigation intro overlay. It is built when a tooltip window is confirmed or when a saved
     * state says it was shown, and its state is written in onSaveStateHook. While it shows,
     * canShowAlert holds back CqeNotice alerts.
     */
    public NavigationIntroOverlay restoreHelper;
    /**
     * Bottom navigation menu. It is null until bindViews or updateNavMenuVisibility creates it,
     * and releaseNavMenu sets it back to null so a later visibility update can build a new one.
     */
    public NavMenuHandler navMenu;

    /**
     * Looked up by bindViews; updateNavMenuVisibility shows or hides this container together with
     * the menu.
     */
    public FrameLayout bottomNavigationContainer;
    public BottomNavigationView bottomNavigationView;

    /** Tooltip shown for the navigation menu (may be null). */
    public Tooltip tooltip = null;

    /**
     * Portfolio page requested by isPageVisible before a portfolio fragment is the main one.
     * onAttachFragment puts it into that fragment's arguments and clears it after any attach.
     */
    public PortfolioPageNames m_pendingPageName;

    @Override
    public void setContentView(int layoutResId) {
        // Navigation is wired after the base call, so the bottom navigation views of the layout
        // just set can be found.
        super.setContentView(layoutResId);
        setupNavigation();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        setupNavigation();
    }

    /**
     * Registered only for the impact app, in onResumeSetup, and removed in onPause. An account
     * change re-applies the main fragment's title and toolbar behaviour through
     * onFragmentsChanged.
     */
    public final AccountListener3 accountListener = new AccountListener() {
        @Override
        public void onAccountChanged() {
            onFragmentsChanged();
        }
    };

    /**
     * Registered with the recurring investment manager on every resume and removed on pause. A
     * change posts a refresh of the drawer menu through the platform, when there is a drawer menu.
     */
    public final AccountListener2 recurringInvestmentListener = new AccountListener2() {
        @Override
        public void onChanged() {
            BaseNavMenu navMenu = getActivityLogic().getDrawerMenu();
            if (navMenu != null) {
                BaseTwsPlatform.post(navMenu::refresh);
            }
        }
    };

    /**
     * Run by both callbacks of the link check in onResumeSetup to refresh the drawer menu on the
     * UI thread.
     */
    public final Runnable refreshRunnable = this::postNavMenuRefresh;

    /**
     * Static entry points that let helper classes, such as the fragment action consumer and
     * RootContainerNavCallbacks, reach this activity's members. Each one only forwards to the
     * instance.
     */
    public static void applyFragmentAction(RootContainerActivity activity, FragmentTransaction trs, boolean detailedLog, Logger logger, Bundle extras, Fragment fragment, FragActions fragmentAction) {
        activity.performFragmentAction(trs, detailedLog, logger, extras, fragment, fragmentAction);
    }

    public static NavMenuHandler navMenuOf(RootContainerActivity activity) {
        return activity.navMenu;
    }

    public static Runnable refreshRunnableOf(RootContainerActivity activity) {
        return activity.refreshRunnable;
    }

    public static void dismissTooltipOf(RootContainerActivity activity) {
        activity.dismissTooltipIfShowing();
    }

    /**
     * Lets the delegates built in createDelegate reach the private isBackBlocked check.
     */
    public static boolean checkBackBlocked(RootContainerActivity activity) {
        return activity.isBackBlocked();
    }

    public static boolean showUserAppStateIfNeeded(RootContainerActivity activity) {
        return activity.showUserApplicationState();
    }

    public static int fragmentContainerIdOf(RootContainerActivity activity) {
        return activity.getFragmentContainerId();
    }

    /**
     * Both dismiss paths of the navigation intro overlay, restored or newly shown, end in the same
     * focus check.
     */
    public static void finishRestoreDialog(RootContainerActivity activity) {
        activity.scheduleFocusCheck();
    }

    public static void finishDialog(RootContainerActivity activity) {
        activity.scheduleFocusCheck();
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        // Non-impact builds always use the plain root title. Impact builds get the
        // feedback-capable title only when allocation is enabled and either hsbc() holds or the
        // build is not a global trader one. For example, impact with allocation on, global trader
        // and not hsbc gives the no-feedback layout.
        if (!AppType.impact()) {
            return R.layout.window_title_root_container;
        }
        return Control.getInstance().getAllocationHolder().isEnabled() && (AppType.hsbc() || !AppType.globalTrader())
                ? R.layout.impact_window_title_root_container
                : R.layout.impact_window_title_root_container_nofeedback;
    }

    @Override
    public void setNavDrawable(TwsToolbar.NavDefaultDrawable drawable) {
        // Re-evaluates the bottom menu after each drawable change, creating or releasing it
        // according to what hasNavMenuSupport now answers.
        super.setNavDrawable(drawable);
        updateNavMenuVisibility();
    }

    @Override
    public void registerFragment(Fragment child) {
        // Hidden fragments, such as kept-alive screens hidden by changeFragmentInternal, are not
        // registered with the base host.
        if (child.isHidden()) {
            return;
        }

        super.registerFragment(child);

        // The menu is refreshed, or created when missing, only once a main fragment exists.
        if (getMainFragment() != null) {
            refreshNavMenuForFragment();
        }
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // The container type is chosen before the base content setup runs, so that setup sees it.
        setContainerType(AppType.impact() ? BaseActivity.ContainerType.IMPACT : BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateContent(savedInstanceState);
        Account selectedAccount = Control.getInstance().getSelectedAccount();
        // Opens the first-time impact dashboard once, guarded by the LensStatesManager shown flag.
        // This needs a logged-in, non-global-trader impact build with a selected account. When
        // allocation is enabled, that account's lens state must also allow showing settings on
        // startup.
        if (!LensStatesManager.getInstance().wasShown()
                && selectedAccount != null && Control.getInstance().isLoggedIn() && AppType.impactNonGlobalTrader()
                && (!Control.getInstance().getAllocationHolder().isEnabled()
                || LensStatesManager.getInstance().getState(selectedAccount.getAccountCode()).allowedToShowSettingOnStartup())) {
            Intent intent = RootContainerActivity.createImpactDashboardIntent(this);
            startActivity(intent);
            LensStatesManager.getInstance().setShown(true);
        }

        // The permission is requested only on a fresh create on API 33 or later; a refusal is
        // recorded in onRequestPermissionsResult.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionsManager.requestNotificationsPermissionIfNeeded(this);
        }

        // Registered on the application context to match the unregister in onBeforeDestroy; the
        // receiver swaps the main fragment to the homepage.
        LocalBroadcastManager.getInstance(TwsApp.getInstance())
                .registerReceiver(homepageSwitchReceiver, new IntentFilter("atws.shared.action.switch_homepage"));

        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavDrawableListener(this);
        }
        BaseNavMenu navMenu = getDrawerMenu();
        if (navMenu != null) {
            // Opening the drawer hides the account-menu tooltip, which is anchored on the
            // toolbar's navigation view.
            navMenu.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    dismissTooltipIfShowing();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
        }

        // The bottom navigation container is gone when the current setup has no nav menu support.
        boolean showBottomNavContainer = hasNavMenuSupport();

        BaseUIUtil.setVisibleOrGone(findViewById(R.id.bottomNavigationContainer), showBottomNavContainer);
    }

    @Override
    public void clearToolbar() {
        super.clearToolbar();
        // After the base clear, the default drawable is set, which also re-runs
        // updateNavMenuVisibility through setNavDrawable.
        setNavDrawable(TwsToolbar.defaultNavDrawable());
    }

    public final BroadcastReceiver homepageSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here; the homepage opens with this activity's launch
            // extras.
            if ("atws.shared.action.switch_homepage".equals(intent.getAction())) {
                changeFragment(AppFacade.getAlertIntents().homepageClass(), getIntent().getExtras());
            }
        }
    };

    @Override
    public boolean isPageVisible(PortfolioPageNames portfolioPageName, boolean checkNavigate) {
        // Delegates when the main fragment is already a portfolio screen. Otherwise the page name
        // is parked for onAttachFragment and, if checkNavigate is set, the portfolio opens with
        // empty extras. False is returned either way.
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();

        if (fragment instanceof PortfolioPageVisibility) {
            return ((PortfolioPageVisibility) fragment).isPageVisible(portfolioPageName, checkNavigate);
        }
        m_pendingPageName = portfolioPageName;
        if (checkNavigate) {
            changeFragment(AppFacade.getAlertIntents().portfolioClass(), new Bundle());
        }

        return false;
    }

    @Override
    public void onBeforeDestroy() {
        // Mirrors onCreateContent: the receiver and the bottom menu listeners are released before
        // the base teardown.
        LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(homepageSwitchReceiver);
        releaseNavMenu();
        super.onBeforeDestroy();
    }

    @Override
    public void onFragmentsChanged() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        if (fragment != null) {
            // Title, title layout, toolbar behaviour and status override all come from the current
            // main fragment; with no main fragment the header is left unchanged.
            setHeader(fragment.getTitle(), fragment.getTitleLayoutRes());
            applyToolbarBehavior(fragment.getToolbarBehavior(), true, fragment.getStatusOverride());
        }
    }

    @Override
    public void onCryptoIntroDismissed() {
        if (Client.getInstance2().isHomepageEnabled()) {
            // Uses the launch extras, or an empty bundle when there is no intent.
            Bundle extras = getIntent() != null ? getIntent().getExtras() : new Bundle();
            saveFragmentAndChange(HomepageFragment.class, extras);
        }
    }

    @Override
    public boolean isBackAllowed() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // Back is allowed only with a main fragment that reports itself available.
        return fragment != null && fragment.isAvailable();
    }

    @Override
    public String getToolbarTitle() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        String title = null;
        if (fragment != null) {
            // Null, with an error logged, when there is no main fragment.
            title = fragment.getFeedbackTitle();
        } else {
            CoreUtils.logError("Feedback name cannot be retrieved because fragment is null.");
        }
        return title;
    }

    @Override
    public boolean shouldRefocus() {
        return true;
    }

    @Override
    public void onBackBlocked(ActivityLogic blocker) {
        CoreUtils.logDebug("onNoPaperAccountDisclaimerDialogNeeded()");
        RootContainerFragment rootContainerFragment = (RootContainerFragment) getMainFragment();
        // The base blocked-back handling is skipped while the fragment shows its own blocking
        // dialog.
        if (rootContainerFragment == null || !rootContainerFragment.isBlockingDialogShown()) {
            super.onBackBlocked(blocker);
        }
    }

    @Override
    public boolean isRootScreen() {
        return true;
    }

    @Override
    public void setMessageHandler(BulletinsMessageHandler messageHandler) {
        RootContainerFragment rootContainerFragment = (RootContainerFragment) getMainFragment();
        // The fragment gets the bulletin first. The base handler is installed only when a fragment
        // exists and declines it, so with no main fragment nothing is set.
        if (rootContainerFragment != null && !rootContainerFragment.handleBulletin(messageHandler)) {
            super.setMessageHandler(messageHandler);
        }
    }

    @Override
    public void openHomepageSection(IHomePageNavigationActivity.HomepageSection section) {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // Only the homepage can scroll to a section; any other fragment ignores the request.
        if (fragment instanceof HomepageFragment) {
            ((HomepageFragment) fragment).scrollToSection(section);
        }
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public QuotePageModel getDataModel() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // Quote-page queries pass through to the main fragment; any other kind of fragment yields
        // null and a warning.
        if (fragment instanceof QuotesPresenter) {
            return ((QuotesPresenter) fragment).getDataModel();
        }
        getLogger().warning(".getIQuotesAdapter IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
        return null;
    }

    @Override
    public boolean canNavigate(String contentIdentifier) {
        // Asks the bottom menu whether it handles this content identifier.
        return navMenu.isHandled(contentIdentifier);
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public boolean shouldShowMenu() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        return fragment != null && fragment.shouldShowMenu();
    }

    @Override
    public void onRestoreStateHook(Bundle state) {
        super.onRestoreStateHook(state);
        // Rebuilds the intro overlay only when the saved state says it was shown, restoring its
        // saved state over the content root.
        if (NavigationIntroOverlay.isShownBefore(state)) {
            restoreHelper = new NavigationIntroOverlay(this, getContentRootView());
            restoreHelper.restoreState(state, getContentRootView());
            restoreHelper.setDismissListener(() -> finishRestoreDialog(this));
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();

        // Impact builds follow account changes. Otherwise, with For You enabled and its link not
        // yet cached, the link is fetched, and both success and error refresh the drawer menu.
        if (AppType.impact()) {
            Control.getInstance().addAccountListener(accountListener);
        } else if (ConfigStorage.instance.isForYouEnabled()) {
            LinkType linkType = LinkType.EK_FOR_YOU;
            String key = linkType.getKey();
            if (LinksCache.getInstance().getLinks().get(key) == null) {
                PermissionChecker.INSTANCE.checkLink(linkType, new LinkAvailabilityListener() {
                    @Override
                    public void onLinksLoaded(Map links) {
                        notifyLinksUpdated();
                    }

                    @Override
                    public void onError(String error) {
                        notifyLinksUpdated();
                    }

                    public final void notifyLinksUpdated() {
                        refreshRunnable.run();
                    }
                });
            }
        }
        // Paired with the removal in onPause, so each resume and pause cycle adds and removes the
        // listener once.
        RecurringInvestmentManager.getInstance().addAccountListener(recurringInvestmentListener);

        // The tooltip is offered and the menu visibility re-checked on every resume;
        // navMenu.onShow pairs with navMenu.onHide in onPause.
        showAccountMenuTooltip();
        updateNavMenuVisibility();

        if (navMenu != null) {
            navMenu.onShow();
        }
        // the app's start screen while logged in: opens the screen that RoRwSwitchLogic parked for it
        if (Control.getInstance().isLoggedIn()) {
            Client.getInstance2().runPendingAfterLogin(this);
        }
    }

    @Override
    public Class getScreenClass() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // The class of the fragment behind the main host, or null when there is no main fragment.
        return fragment != null ? fragment.getFragment().getClass() : null;
    }

    @Override
    public boolean isNotImpactApp() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        return fragment != null && fragment.isNotImpactApp();
    }

    @Override
    public OptionalValue getDefaultConfig() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // Web-app screens give their helper as the default config; any other fragment yields an
        // empty value.
        if (fragment instanceof WebDrivenFragment) {
            return ((WebDrivenFragment) fragment).getWebAppHelper();
        } else if (fragment instanceof BaseContainerForWebAppWithAccountSelector) {
            return ((BaseContainerForWebAppWithAccountSelector) fragment).getWebAppHelper();
        }
        return OptionalValue.empty();
    }

    public ActivityLogic getActivityLogic() {
        // The base delegate, which createDelegate builds.
        return delegate;
    }

    public BaseNavMenu getDrawerMenu() {
        ActivityLogic logic = getActivityLogic();
        // Null when either the delegate or its drawer menu is missing.
        return logic != null ? logic.getDrawerMenu() : null;
    }

    /**
     * The view that holds the screen's content, inside the drawer when there is one.
     */
    public View getContentRootView() {
        return contentView;
    }

    @Override
    public ActivityLogic.Host createDelegateCallbacks() {
        // Host callbacks that keep dialogs off and reschedule bottom-menu hints when ready.
        return new RootContainerNavCallbacks(this);
    }

    @Override
    public void onSaveStateHook(Bundle state) {
        super.onSaveStateHook(state);
        // Reads the overlay field once; only an existing overlay writes its state.
        BaseTooltipWindow restoreHelper = this.restoreHelper;
        if (restoreHelper != null) {
            restoreHelper.saveState(state);
        }
    }

    @Override
    public boolean isRestoreAllowed() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // Restoring needs the base check and a main fragment that allows it.
        return super.isRestoreAllowed() && fragment != null && fragment.isRestoreAllowedForFragment();
    }

    @Override
    public ActivityLogic createDelegate(ActivityLogic.Host callbacks) {
        // Impact builds use EventTracker and others use ActivityNavigationMenu. Both variants
        // block back while the fragment shows a blocking dialog, and both show the user
        // application state sheet instead of the regular alerts when that sheet is due.
        return AppType.impact() ? new EventTracker(callbacks) {
            @Override
            public boolean isBlocked() {
                return RootContainerActivity.checkBackBlocked(RootContainerActivity.this);
            }

            @Override
            public void showAlerts(AlertDialogs.AlertHost host) {
                if (!RootContainerActivity.showUserAppStateIfNeeded(RootContainerActivity.this)) {
                    super.showAlerts(host);
                }
            }
        } : new ActivityNavigationMenu(callbacks) {
            @Override
            public boolean isBlocked() {
                return RootContainerActivity.checkBackBlocked(RootContainerActivity.this);
            }

            @Override
            public void showAlerts(AlertDialogs.AlertHost host) {
                if (!RootContainerActivity.showUserAppStateIfNeeded(RootContainerActivity.this)) {
                    super.showAlerts(host);
                }
            }
        };
    }

    private boolean isBackBlocked() {
        // True only when a main fragment shows a blocking dialog; the delegates' isBlocked uses
        // this.
        RootContainerFragment rootContainerFragment = (RootContainerFragment) getMainFragment();
        return rootContainerFragment != null && rootContainerFragment.isBlockingDialogShown();
    }

    public final boolean showUserApplicationState() {
        UserApplicationStateManager userApplicationStateManager = UserApplicationStateManager.getInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Returns true when the sheet was due and shown, which tells the delegate to skip its
        // other alerts.
        if (userApplicationStateManager.shouldShow(fragmentManager)) {
            UserApplicationStateBottomSheet.showIfNeeded(fragmentManager);
            return true;
        }
        return false;
    }

    @Override
    public QuotePageHost getPageModel() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        if (fragment instanceof QuotesPresenter) {
            return ((QuotesPresenter) fragment).getPageModel();
        }
        getLogger().warning(".pageTracker IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
        return null;
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // Focus changes reach the main fragment after the base handling.
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * A main fragment that tells by itself whether it belongs to the impact app.
     */
    public interface IImpactAppProvider {
        boolean isImpactApp();
    }

    /**
     * Contract that every main fragment of this activity is cast to. The activity consults these
     * hooks for back, keys, menu clicks, toolbar, privacy, restore and navigation, and each
     * default keeps the activity's own behaviour.
     */
    public interface RootContainerFragment extends BaseFragmentHost, ConfigMenuSupport {
        String getTitle();

        /**
         * False lets onBackPressed fall through to the base back handling.
         */
        default boolean handleBackPressed() {
            return false;
        }

        /**
         * Back on a web-app screen: true when the fragment took it.
         */
        default boolean shouldRefreshOnResume() {
            return handleBackPressed();
        }

        default boolean isAvailable() {
            return true;
        }

        /**
         * Read by hasPendingWork, which also answers true when there is no main fragment.
         */
        default boolean canNavigateAwayFromFragment() {
            return true;
        }

        @Override
        default void onResumeFragment() {
        }

        /**
         * True suppresses the default-activity start in handleNavBack.
         */
        default boolean isNavigationOverridden(Activity activity) {
            return false;
        }

        /**
         * Defaults to NONE in impact builds and DISABLED in the others.
         */
        default BaseFragmentActivity.ToolbarBehavior getToolbarBehavior() {
            return AppType.impact() ? BaseFragmentActivity.ToolbarBehavior.NONE : BaseFragmentActivity.ToolbarBehavior.DISABLED;
        }

        /**
         * Passed to updatePrivacyViews by refreshPrivacyModeViews, and by onMainFragmentSet when
         * privacy mode is on.
         */
        default boolean isDrawerAllowed() {
            return true;
        }

        /** The screen opens with its toolbar expanded. */
        default boolean isToolbarExpanded() {
            return false;
        }

        /** The toolbar collapses as the screen scrolls. */
        default boolean isCollapsible() {
            return true;
        }

        /** Closes a tooltip the screen shows; the screen's tab was chosen again. */
        default void dismissTooltipIfShowing() {
        }

        /**
         * Combined with the base check in isRestoreAllowed.
         */
        default boolean isRestoreAllowedForFragment() {
            return true;
        }

        /**
         * True consumes the key before the activity's own handling.
         */
        default boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        /**
         * FALSE lets the activity's onNavMenuClick run the base handling.
         */
        default Boolean onNavMenuClick(View target) {
            return Boolean.FALSE;
        }

        @Override
        default boolean isLoading() {
            // True only when the fragment is hosted by a RootContainerActivity and its id equals
            // that activity's fragment container id.
            return getActivity() instanceof RootContainerActivity &&
                    getFragment().getId() == RootContainerActivity.fragmentContainerIdOf((RootContainerActivity) getActivity());
        }

        /**
         * Null makes getToolbarTitle return null.
         */
        default String getFeedbackTitle() {
            return null;
        }

        @Override
        default boolean isNotImpactApp() {
            return !AppType.impact();
        }

        /**
         * While this is true, the delegate blocks back and onBackBlocked skips the base handling.
         */
        default boolean isBlockingDialogShown() {
            return false;
        }

        /**
         * Makes the activity's isExclusive return true.
         */
        default boolean isExclusive() {
            return false;
        }

        default int getTitleLayoutRes() {
            return R.layout.root_screen_title;
        }

        /**
         * Passed as the status override to applyToolbarBehavior in onFragmentsChanged.
         */
        default Boolean getStatusOverride() {
            return null;
        }

        /**
         * Used by accepts to tell whether this screen shows the given transaction history page.
         */
        default boolean isTransactionPage(TransactionHistoryPageType type) {
            return false;
        }

        /**
         * When true, openTransactionHistory does nothing and isSwipeEnabled is false.
         */
        default boolean isSwipeBlocked() {
            return false;
        }

        /** The user may swipe away from the fragment: the swipe is not blocked. */
        default boolean isSwipeEnabled() {
            return !isSwipeBlocked();
        }

        /**
         * True means the fragment took the runnable, so post2 does not run it.
         */
        default boolean handleRunnable(Runnable exec) {
            return false;
        }

        /**
         * When true, onRefreshRequested skips the base refresh.
         */
        default boolean isExitBlocked() {
            return false;
        }

        default void onWindowFocusChanged(boolean hasFocus) {
        }

        /** Text kept with the screen's persisted state (the portfolio: its selected page); none by default. */
        default String extraDataForPersistent() {
            return null;
        }

        /** Shows the fragment's options page, if it has one; false when it has none. */
        default boolean isLoading2() {
            return false;
        }

        default void onFragmentVisibilityChanged() {
        }
    }

    public static Intent createImpactDashboardIntent(Context context) {
        // SSO intent flagged for the first-time dashboard, which onCreateContent opens once.
        Intent intent = AppFacade.getSsoIntents().createIntent(context);
        intent.putExtra("atws.activity.melneno.restapiwebapp.impactdashboard.firsttimeuser", true);
        return intent;
    }

    @Override
    public boolean isExclusive() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        if (fragment != null && fragment.isExclusive()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while there is no drawer menu.
     */
    private void refreshNavMenu() {
        BaseNavMenu navMenu = getDrawerMenu();
        if (navMenu != null) {
            navMenu.refresh();
        }
    }

    private void postNavMenuRefresh() {
        // Moves the refresh onto the UI thread so link callbacks on any thread can trigger it.
        runOnUiThread(this::refreshNavMenu);
    }

    public final void handleNavBack() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // The fragment may take over back navigation; otherwise the base start of the default
        // activity runs.
        if (fragment == null || !fragment.isNavigationOverridden(this)) {
            super.startDefaultActivity();
        }
    }

    @Override
    public void startDefaultActivity() {
        // Runs through post2, so the main fragment can intercept it. With no main fragment
        // nothing runs.
        post2(this::handleNavBack);
    }

    public NavMenuHandler getCurrentNavMenu() {
        return navMenu;
    }

    public final void setupNavigation() {
        // Only layouts with a header get their bottom navigation views bound.
        if (hasHeader()) {
            bindViews(getContentRootView(), hasNavMenuSupport());
            updateNavMenuVisibility();
        }
    }

    public void updateNavMenuVisibility() {
        // Builds the menu lazily once both views are found, making the container visible. When
        // support is gone, the menu is released and its container hidden.
        if (hasNavMenuSupport()) {
            if (navMenu == null && bottomNavigationContainer != null && bottomNavigationView != null) {
                bottomNavigationContainer.setVisibility(View.VISIBLE);
                this.navMenu = createNavMenu(bottomNavigationView);
            }
        } else {
            releaseNavMenu();
            if (bottomNavigationView != null) {
                bottomNavigationContainer.setVisibility(View.GONE);
            }
        }
    }

    public final void refreshNavMenuForFragment() {
        // An existing menu only refreshes; without one, visibility is re-evaluated, which may
        // create the menu.
        Refreshable menu = getCurrentNavMenu();
        if (menu != null) {
            menu.refresh();
        } else {
            updateNavMenuVisibility();
        }
    }

    public final void bindViews(View view, boolean hasNavMenuSupport) {
        // With support, the menu is built here against the whole content view, so
        // updateNavMenuVisibility builds no other menu while this one lives.
        bottomNavigationContainer = view.findViewById(R.id.bottomNavigationContainer);
        bottomNavigationView = view.findViewById(R.id.bottomNavigation);
        if (hasNavMenuSupport) {
            navMenu = createNavMenu(view);
        }
    }

    public final NavMenuHandler createNavMenu(View view) {
        // Impact builds use BottomNavMenuController; the others use BottomNavigationMenu.
        return AppType.impact() ? new BottomNavMenuController(view, this) : new BottomNavigationMenu(view, this);
    }

    @Override
    public void post2(Runnable exec) {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // The fragment may take the runnable; with no main fragment the runnable is not run at
        // all.
        if (fragment != null && !fragment.handleRunnable(exec)) {
            exec.run();
        }
    }

    @Override
    public void onOrderConfirmed() {
        super.onOrderConfirmed();
        // A confirmed order refreshes the bottom menu.
        if (navMenu != null) {
            navMenu.refresh();
        }
    }

    @Override
    public boolean shouldShowHeader() {
        BaseFragmentHost mainFragment = getMainFragment();
        // The header is shown only for fragments that present quotes.
        return mainFragment instanceof QuotesPresenter;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Once a main fragment exists, each attach informs the delegate and redraws the toolbar.
        if (getMainFragment() != null) {
            ActivityLogic activityLogic = getActivityLogic();
            if (activityLogic != null) {
                activityLogic.onFragmentAttached();
            }
            invalidateToolbar();
        }
        // Passes a parked portfolio page to the attaching portfolio fragment through its
        // arguments, creating them if absent. The page is cleared after any attach, so only the
        // next attached fragment can receive it.
        if (m_pendingPageName != null && fragment instanceof PortfolioPageVisibility) {
            Bundle arguments = fragment.getArguments();
            if (arguments == null) {
                arguments = new Bundle();
            }
            arguments.putString("atws.activity.tabbed.page.name", m_pendingPageName.symbol());
            fragment.setArguments(arguments);
        }
        m_pendingPageName = null;
    }

    @Override
    public void onBackPressed() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // The fragment handles back first; with no main fragment the press is ignored.
        if (fragment != null && !fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // The main fragment sees each key first; a true answer stops the base handling.
        if (fragment != null && fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNavMenuClick(View view) {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // The base handling runs only when the fragment's answer, read by CoreUtils.booleanValue
        // with true as its default, comes out false.
        if (!CoreUtils.booleanValue(fragment != null ? fragment.onNavMenuClick(view) : null, true)) {
            super.onNavMenuClick(view);
        }
    }

    @Override
    public void onPause() {
        // Undoes the registrations of onResumeSetup and hides the menu before the base pause.
        if (AppType.impact()) {
            Control.getInstance().removeAccountListener(accountListener);
        }
        RecurringInvestmentManager.getInstance().removeAccountListener(recurringInvestmentListener);
        if (navMenu != null) {
            navMenu.onHide();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionsManager.NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // Below API 33 every result turns notifications off; from API 33 only a denial does.
            // Other request codes go to the base handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? !PermissionsManager.isPermissionGranted(permissions, grantResults) : true) {
                PermissionsManager.setNotificationsAllowed(false);
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean accepts(TransactionHistoryPageType type) {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        return fragment != null && fragment.isTransactionPage(type);
    }

    /**
     * Per-fragment steps that buildFragmentPlan plans and performFragmentAction carries out. ADD,
     * SHOW and NO_OP are the only target steps; NO_OP means a visible fragment already has the
     * target class.
     */
    public enum FragActions {
        ADD,
        REMOVE,
        SHOW,
        HIDE,
        RECONFIGURE,
        NO_OP
    }

    @Override
    public void changeFragmentInternal(Class<?> newFragmentClass, Bundle extras, boolean withUiChecks) {
        // Without keep-alive fragments the base replacement runs instead.
        if (!AllowedFeatures.keepAliveFragments.isAllowed()) {
            super.changeFragmentInternal(newFragmentClass, extras, withUiChecks);
            return;
        }

        Logger logger = getLogger();
        boolean detailedLog = logger.extLogEnabled();

        logger.log(".changeFragment newFragmentClass=" + newFragmentClass);

        try {
            FragmentManager fm = getSupportFragmentManager();

            // Finds the first fragment whose class is exactly the target class, so subclasses do
            // not match, and collects every visible fragment to plan against.
            final List<Fragment> allFragments = fm.getFragments();
            logger.debug(".changeFragment fragments[size=" + allFragments.size() + "]=" + allFragments);

            final int size = allFragments.size();
            final List<Fragment> visibleFragments = new ArrayList<>(size);
            Fragment switchToFragment = null; // if more than one is found, the first occurrence is used.
            for (final Fragment fragment : allFragments) {
                if (switchToFragment == null && newFragmentClass.equals(fragment.getClass())) {
                    switchToFragment = fragment;
                }
                if (fragment.isVisible()) {
                    visibleFragments.add(fragment);
                }
            }

            // When the target fragment already exists, an ActionMarker target can be shown again
            // instead of being added anew.
            Pair<Map<Fragment, FragActions>, FragActions> plan = buildFragmentPlan(visibleFragments, newFragmentClass, switchToFragment != null);

            if (detailedLog) {
                StringBuilder str = new StringBuilder();
                str.append(".changeFragment visibleFragments[").append(visibleFragments.size()).append("]: ");
                for (int i = 0; i < visibleFragments.size(); i++) {
                    if (i > 0) {
                        str.append(", ");
                    }
                    Fragment fragment = visibleFragments.get(i);
                    str.append(fragment.getClass().getSimpleName());
                }
                logger.log(str.toString());
                logger.log(".changeFragment switchToFragment=" + switchToFragment);
            }
            Map<Fragment, FragActions> actionsByFragment = plan.first;
            FragActions newFragmentAction = plan.second;

            // Any hide or remove means the main screen changes, so the toolbar and dialogs are
            // cleared before the transaction; a pure reconfigure keeps them.
            boolean switchingToDifferentMainFragment = actionsByFragment.containsValue(FragActions.REMOVE) || actionsByFragment.containsValue(FragActions.HIDE);

            if (switchingToDifferentMainFragment) {
                clearToolbar();
                removeDialogs();
            }

            FragmentTransaction trans = fm.beginTransaction();
            // Existing fragments are hidden, removed or reconfigured in the same transaction as
            // the target's add or show.
            actionsByFragment.forEach(new FragmentActionConsumer(this, trans, detailedLog, logger, extras));

            // buildFragmentPlan yields only NO_OP, ADD or SHOW for the target; any other value
            // only logs a warning.
            switch (newFragmentAction) {
                case NO_OP:
                    break;
                case ADD:
                    // Requires a no-argument constructor. A failure here lands in the catch below
                    // before the commit, so the transaction is never committed.
                    switchToFragment = (Fragment) newFragmentClass.newInstance();
                    switchToFragment.setArguments(extras);
                    trans.add(getFragmentContainerId(), switchToFragment);
                    break;
                case SHOW:
                    trans.show(switchToFragment);
                    break;
                default:
                    logger.warning(".changeFragment. Unexpected operation " + newFragmentAction + " for new fragment. Class: " + newFragmentClass);
                    break;
            }

            trans.commit();

            // force complete execution of the pending transaction
            fm.executePendingTransactions();

            // Runs after the transaction has executed, so the callbacks see the new fragment
            // state; true triggers the tooltip and survey handling.
            onFragmentChanged(switchingToDifferentMainFragment);

            // A re-shown fragment was already attached and gets no new attach. Its attach
            // handling, header update, footer visibility and main-fragment setup therefore run
            // here.
            if (newFragmentAction == FragActions.SHOW) {
                handleFragmentAttached(switchToFragment);

                onFragmentsChanged();

                if (switchToFragment instanceof ActionMarker && switchToFragment instanceof BaseFragmentHost) {
                    BaseFragmentHost newFragmet = (BaseFragmentHost) switchToFragment;
                    BaseFragmentLogic footer = newFragmet.getFooter();
                    if (footer != null) {
                        footer.onVisible(true);
                    }
                    onMainFragmentSet(newFragmet);
                }
            }
        } catch (Exception e) {
            // Any failure, reflection errors included, is logged and not rethrown.
            logger.err("changeFragment(). Error occurred: ", e);
        }
    }

    /**
     * Example: visible fragments A and B, where A is an ActionMarker, and target class C. A gets
     * HIDE and B gets REMOVE; C gets SHOW if it is an ActionMarker already attached, else ADD. If
     * a visible fragment has class C, it gets RECONFIGURE and the target gets NO_OP.
     */
    public final Pair<Map<Fragment, FragActions>, FragActions> buildFragmentPlan(List<Fragment> visibleFragments, Class<?> newFragmentClass, boolean isNewFragmentAttached) {
        FragActions newFragmentAction = null;
        final Map<Fragment, FragActions> actionsByFragment = new HashMap<>(visibleFragments.size());

        for (Fragment fragment : visibleFragments) {
            Class<? extends Fragment> existingFragmentClass = fragment.getClass();

            if (StringUtils.isEqual(existingFragmentClass, newFragmentClass)) {
                // new fragment class equals to one we already have
                actionsByFragment.put(fragment, FragActions.RECONFIGURE);
                newFragmentAction = FragActions.NO_OP;
            } else {
                // ActionMarker fragments are kept alive by hiding; all others are removed.
                actionsByFragment.put(fragment, ActionMarker.class.isAssignableFrom(existingFragmentClass) ? FragActions.HIDE : FragActions.REMOVE);
            }
        }

        if (newFragmentAction == null) {
            newFragmentAction = ActionMarker.class.isAssignableFrom(newFragmentClass) && isNewFragmentAttached ? FragActions.SHOW : FragActions.ADD;
        }

        return new Pair<>(actionsByFragment, newFragmentAction);
    }

    public final void performFragmentAction(FragmentTransaction trans, boolean detailedLog, Logger logger, Bundle extras, Fragment fragment, FragActions action) {
        switch (action) {
            case NO_OP:
                break;
            case HIDE:
                // Before the hide, a kept-alive host tells its footer that it is hidden.
                if (fragment instanceof ActionMarker && fragment instanceof BaseFragmentHost) {
                    BaseFragmentHost existingFragmet = (BaseFragmentHost) fragment;
                    BaseFragmentLogic footer = existingFragmet.getFooter();
                    if (footer != null) {
                        footer.onHide(true);
                    }
                }
                trans.hide(fragment);
                break;
            case REMOVE:
                // Subscriptions are dropped before removal, children first.
                unsubscribeFragmentAndChildren(fragment);
                trans.remove(fragment);
                break;
            case RECONFIGURE:
                if (fragment instanceof BaseFragmentHost) {
                    BaseFragmentHost baseFragmentHost = (BaseFragmentHost) fragment;
                    if (detailedLog) {
                        logger.log(".changeFragment() currentFragment instanceof IBaseFragment and will be reconfigured");
                    }
                    // The existing instance receives the new extras instead of being replaced.
                    baseFragmentHost.canRestoreState(this, extras);
                }
                break;
            default:
                logger.warning(".changeFragment. Unexpected operation " + action + " for existing fragment. Class: " + fragment.getClass());
        }
    }

    public final void unsubscribeFragmentAndChildren(Fragment fragment) {
        // ActionMarker fragments, and the children below them, are not unsubscribed here; only a
        // warning is logged.
        if (fragment instanceof ActionMarker) {
            getLogger().warning(".unsubscribeFragmentAndChildren we should not try to unsubscribe: " + fragment);
        } else {
            // Depth-first: child fragments are unsubscribed before the parent's own subscription
            // is unsubscribed and unbound.
            fragment.getChildFragmentManager().getFragments().forEach(this::unsubscribeFragmentAndChildren);

            if (fragment instanceof BaseFragmentHost) {
                BaseFragmentHost host = (BaseFragmentHost) fragment;
                BaseSubscription subscription = host.getSubscription();
                if (subscription != null) {
                    subscription.unsubscribe(host);
                    subscription.unbind(host);
                }

            }
        }
    }

    @Override
    public void onFragmentChanged(Boolean removeOrHideFragmentCopy) {
        super.onFragmentChanged(removeOrHideFragmentCopy);
        // Null or false means the main screen did not change. On a change, the tooltip is closed
        // and offered again, and a due survey may be shown.
        if (removeOrHideFragmentCopy != null && removeOrHideFragmentCopy) {
            dismissTooltipIfShowing();
            showAccountMenuTooltip();
            if (shouldInsertFragments()) {
                CesConfigManager.instance.showSurveyIfDue(getSupportFragmentManager());
            }
        }
    }

    public final void saveLastActiveFragment(RootContainerFragment fragment) {
        PersistentSettings persistentSettings = UserPersistentStorage.getInstance();
        // Skipped when no user storage is available; records the fragment's class and subtitle.
        if (persistentSettings != null) {
            final Class<?> mainFragmentClass = fragment.getFragment().getClass();
            CoreUtils.logWithFlag("saving last Active fragment: " + mainFragmentClass, true);
            persistentSettings.setLastActiveFragment(mainFragmentClass);
            persistentSettings.setLastActiveFragmentSubtitle(fragment.getSubtitle());
        }
    }

    public final void showAccountMenuTooltip() {
        // Once created, the tooltip stays in the field, so later calls return here without making
        // another.
        if (tooltip != null) {
            return;
        }
        // Not offered over the portfolio screen, and only while the introduction tooltip type
        // still asks to be shown.
        if (TooltipType.ACCOUNT_MENU_INTRODUCTION.shouldBeShown() &&
                !(getMainFragment() instanceof PortfolioContainerFragment)) {
            tooltip = TooltipFactory.getInstance().createTooltip(this,
                    TooltipType.ACCOUNT_MENU_INTRODUCTION,
                    Gravity.START | Gravity.TOP);
            if (tooltip == null) {
                return;
            }
            TwsToolbar toolbar = getToolbar();
            View navView = toolbar != null ? toolbar.getNavigationView() : null;
            // The tooltip needs the toolbar's navigation view as its anchor.
            if (navView == null) {
                return;
            }

            Button action = tooltip.getView().findViewById(R.id.btnTooltipAction);
            if (action != null) {
                action.setText(StringResources.getString(R.string.TAKE_ME_THERE));
                // The action button dismisses the tooltip and opens the drawer.
                action.setOnClickListener(this::onTooltipAction);
            }

            showTooltip(tooltip, navView);
        }
    }

    public final void onTooltipAction(View v) {
        BaseNavMenu navMenu = getDrawerMenu();
        // Acts only when both a tooltip and a drawer exist.
        if (tooltip != null && navMenu != null) {
            tooltip.dismiss();
            navMenu.openDrawer();
        }
    }

    /**
     * The crypto intro covers the screen: a showing tooltip is dismissed.
     */
    @Override
    public void onCryptoIntroShown() {
        dismissTooltipIfShowing();
    }

    public final void dismissTooltipIfShowing() {
        // Only a tooltip in the SHOWING state is dismissed.
        if (tooltip != null && tooltip.getState() == Tooltip.State.SHOWING) {
            tooltip.dismiss();
        }
    }

    @Override
    public boolean hasPendingWork() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // True with no main fragment; otherwise the fragment's answer.
        return fragment == null || fragment.canNavigateAwayFromFragment();
    }

    @Override
    public void onRefreshRequested() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // The refresh runs only with a main fragment that does not block exit.
        if (fragment != null && !fragment.isExitBlocked()) {
            super.onRefreshRequested();
        }
    }

    @Override
    public String getSubscriptionName() {
        return "RootContainerActivity";
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return SubscriptionMgr.rootContainerSubscription;
    }

    @Override
    public List getMenuItems() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        List items = fragment != null ? fragment.getMenuItems() : null;
        // Never null: an empty list when there is no fragment or the fragment has no items.
        return items == null ? new ArrayList<>() : items;
    }

    @Override
    public void refreshPrivacyModeViews() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // The main fragment's drawer permission drives the privacy views.
        if (fragment != null) {
            super.updatePrivacyViews(fragment.isDrawerAllowed());
        }
    }

    @Override
    public boolean canShowAlert(DirectDebitAccount alert) {
        BaseTooltipWindow restoreHelper = this.restoreHelper;
        // CqeNotice alerts wait while the intro overlay shows; every other alert passes.
        return restoreHelper == null || !(restoreHelper.isShowing() && alert instanceof CqeNotice);
    }

    @Override
    public void onFinishHook() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        if (fragment != null) {
            fragment.onFragmentVisibilityChanged();
        }
    }

    @Override
    public void onConfirmed() {
        // Confirming the tooltip window starts a new intro overlay; its dismissal schedules a
        // focus check.
        restoreHelper = new NavigationIntroOverlay(this, getContentRootView());
        restoreHelper.setDismissListener(() -> finishDialog(this));
        restoreHelper.show();
    }

    @Override
    public void onMainFragmentSet(BaseFragmentHost newFragmet) {
        RootContainerFragment rootFragment = (RootContainerFragment) getMainFragment();
        // Only the current main fragment is set up. Privacy views get false when privacy mode is
        // off, otherwise the fragment's drawer permission; then search resets and the fragment is
        // saved as the last active one.
        if (newFragmet == rootFragment) {
            boolean privacyModeEnabled = ConfigStorage.instance.isPrivacyModeEnabled();
            updatePrivacyViews(privacyModeEnabled ? rootFragment.isDrawerAllowed() : privacyModeEnabled);
            onSearchReset();
            saveLastActiveFragment(rootFragment);
        }
    }

    @Override
    public RootContainerFragment createMainFragment() {
        Intent parentIntent = getIntent();
        // The fragment class comes from the intent extra. A missing class or a failed construction
        // falls back to the watchlist selector, and either way the whole intent extras become the
        // fragment's arguments.
        Class<?> rootFragmentClass = (Class<?>) parentIntent.getSerializableExtra("atws.root.fragment");
        Fragment rootFragment;
        try {
            rootFragment = (Fragment) rootFragmentClass.newInstance();
        } catch (Exception e) {
            CoreUtils.logErrorWithCause("Error creating new Fragment " + rootFragmentClass + ": " + e, e);
            rootFragment = createDefaultFragment();
        }
        rootFragment.setArguments(parentIntent.getExtras());
        return (RootContainerFragment) rootFragment;
    }

    public final Fragment createDefaultFragment() {
        return WatchlistSelectorFragment.newInstance();
    }

    @Override
    public RootActivity getTarget() {
        // Names this activity as the root target.
        return new RootActivity(RootContainerActivity.class);
    }

    @Override
    public void openTransactionHistory() {
        RootContainerFragment fragment = (RootContainerFragment) getMainFragment();
        // Skipped while the main fragment blocks swipes.
        if (fragment == null || !fragment.isSwipeBlocked()) {
            super.openTransactionHistory();
        }
    }

    @Override
    public QuotesPageTracker getHostFragment() {
        BaseFragmentHost fragment = getMainFragment();
        if (fragment instanceof QuotesPresenter) {
            return ((QuotesPresenter) fragment).getHostFragment();
        }
        getLogger().warning(".quotesSubscription IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
        return null;
    }

    @Override
    public void openScreen(Class cls, Bundle extras) {
        // Screen requests become main-fragment changes.
        changeFragment(cls, extras);
    }

    @Override
    public void onNavDrawableSelected(TwsToolbar.NavDefaultDrawable drawable) {
        // The tooltip stays for the account and hamburger-account drawables and is dismissed for
        // any other.
        if (!TwsToolbar.NavDefaultDrawable.ACCOUNT.equals(drawable) && !TwsToolbar.NavDefaultDrawable.HAMBURGER_ACC.equals(drawable)) {
            dismissTooltipIfShowing();
        }
    }

    public final void releaseNavMenu() {
        if (navMenu != null) {
            // Listeners are unregistered before the reference is dropped, which lets
            // updateNavMenuVisibility build a fresh menu later.
            navMenu.unregisterListeners();
            navMenu = null;
        }
    }
}
