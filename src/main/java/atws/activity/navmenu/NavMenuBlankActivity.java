/*
 * Serves as a blank launcher screen that works out where the app should land and forwards there.
 * On a fresh create, onCreateContent calls startInitialActivity. That call either opens the root
 * container, rebuilds an intent for the last stored screen from persistent settings and the nav
 * menu items, or logs out. isAllowedToCreate and isAllowedToShow share m_wasCollapsed and
 * m_initialized to detect a restore from saved state, and open the watchlist in that case. While
 * the activity is resumed, a handler reveals a trouble-report area after one second; pausing or
 * resuming again cancels and hides it.
 */
package atws.activity.navmenu;

import app.bulletin.BulletinMarker;
import app.attrs.Client;
import app.logging.StringUtils;
import app.feedback.FeedbackClickHandler;
import app.impact.menu.ImpactMenuFactory;
import app.nav.ActivityClassProvider;
import app.nav.AppFacade;
import resources.AndroidResources;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import atws.activity.account.AccountActivity;
import atws.activity.account.AccountFragment;
import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseMarker;
import atws.activity.base.TargetProvider;
import atws.activity.calendar.CalendarActivity;
import atws.activity.calendar.CalendarContainerFragment;
import atws.activity.ccpcloud.ScannersLibraryWebAppFragment;
import atws.activity.ccpcloud.ScannersWebAppActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.homepage.HomepageActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.mta.MtaFragment;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesFragment;
import atws.activity.quotes.simplified.SimplifiedWatchlistFragment;
import atws.activity.quotes.simplified.WatchlistSelectorFragment;
import atws.activity.melneno.restapiwebapp.forecast.ForecastSelectorFragment;
import atws.activity.melneno.restapiwebapp.forecast.v1.ForecastMarketsWebAppFragment;
import atws.activity.melneno.restapiwebapp.news2.NewsActivity;
import atws.app.R;
import atws.impact.explore.ExploreContainerFragment;
import atws.impact.explore2.ExploreSelectorFragment;
import atws.impact.quotes.ImpactQuotesFragment;
import atws.shared.app.LogoutManager;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.log.Uploader;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import atws.util.RootActivity;

import control.AppType;
import control.Control;
import control.OcraKeyStore;
import utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavMenuBlankActivity extends BaseActivity implements BaseMarker, TargetProvider, BulletinMarker {
    /**
     * Created in onCreateContent, so it is null before then; this is why the resume and hide paths
     * check it for null.
     */
    public Handler m_handler;
    /**
     * Set to true only when a fresh create has run startInitialActivity; isAllowedToShow reads it
     * and then clears it.
     */
    public boolean m_initialized;
    public View m_troubleReportContainer;
    /**
     * Holds three states: null means nothing was recorded, so isAllowedToShow asks
     * ActivityCollapser directly instead.
     */
    public Boolean m_wasCollapsed;

    /**
     * Passed as the callback of the crash report upload in onLogUpload; it builds the log dialog
     * on this activity and shows it.
     */
    public final Runnable m_logDialogTask = new Runnable() {
        @Override
        public void run() {
            Dialog dialog = BaseUIUtil.createLogDialog(NavMenuBlankActivity.this);
            dialog.show();
        }
    };

    /**
     * Posted with a 1000 ms delay from onResumeSetup; relies on m_troubleReportContainer having
     * been found in onCreateContent.
     */
    public Runnable m_showTroubleAreaTask = new Runnable() {
        @Override
        public void run() {
            m_troubleReportContainer.setVisibility(View.VISIBLE);
            Logger.logError("Trouble Aarea shown on NAV Blank !");
        }
    };

    /**
     * Returns the provider's deposit class; it is the target that NewsActivity and a stored
     * deposit fragment resolve to.
     */
    public static Class getDefaultActivityClass() {
        return AppFacade.getActivityProvider().getDepositClass();
    }

    /**
     * Picks the nav menu intent that matches the stored screen. A menu intent whose component is
     * clazz matches directly. For the root container, a menu item whose activity class equals
     * rootFragment matches, optionally filtered by section key. Exactly one match is returned;
     * otherwise a fallback intent is built.
     */
    public static Intent buildLastActivityIntent(final AppCompatActivity activity, final Class clazz, final Class rootFragment, final String lastFragment) {
        final String clazzName = clazz.getName();
        // This name is non-null only for the root container with a known fragment; when it is
        // null, the fragment branch below never matches because equals(null) is false.
        final String rootFragmentName = (clazzName.equals(RootContainerActivity.class.getName()) && rootFragment != null) ? rootFragment.getName() : null;

        final Map<String, NavMenuItem2> menuItems;
        if (AppType.impact()) {
            menuItems = ImpactMenuFactory.INSTANCE.getMenuItems(activity, false);
        } else {
            menuItems = DefaultNavMenu.INSTANCE.getMenuItems(activity, false);
        }

        List<Intent> intents = new ArrayList<Intent>();
        for (String id : menuItems.keySet()) {
            NavMenuItem2 menuItem = menuItems.get(id);
            Intent intent = menuItem.getIntent();
            Class menuActivityClass = menuItem.getActivityClass();

            // A menu entry that launches clazz itself is taken as-is.
            if (intent != null && intent.getComponent() != null && StringUtils.isEqual(intent.getComponent().getClassName(), clazzName)) {
                intents.add(intent);
            } else if (menuActivityClass != null && menuActivityClass.getName().equals(rootFragmentName)) {
                // Wraps the fragment in a root container intent, copies the menu intent's extras,
                // then sets the fragment extra so it overrides any copied value.
                Intent rootContainerIntent = new Intent(activity, clazz);
                if (intent != null && intent.getExtras() != null) {
                    rootContainerIntent.putExtras(intent.getExtras());
                }
                rootContainerIntent.putExtra("atws.root.fragment", menuActivityClass);

                // With a stored section key, only the item in that section counts. This separates
                // several menu items that share one fragment class.
                if (lastFragment != null) {
                    if (StringUtils.isEqual(lastFragment, menuItem.getSectionKey())) {
                        intents.add(rootContainerIntent);
                    }
                } else {
                    intents.add(rootContainerIntent);
                }
            }
        }

        Intent lastActivityIntent;
        // Zero or several candidates both fall through. For example, two items mapping to
        // WatchlistSelectorFragment with no section key give size 2, so the fallback is used.
        if (intents.size() == 1) {
            lastActivityIntent = intents.get(0);
        } else {
            // The events fragment is rebuilt directly; any other unresolved case opens the
            // watchlist selector in the root container and logs a warning.
            if (StringUtils.isEqual(clazzName, RootContainerActivity.class.getName()) &&
                    StringUtils.isEqualObject(rootFragment, AppFacade.getActivityProvider().getEventsClass())) {
                lastActivityIntent = new Intent(activity, clazz);
                lastActivityIntent.putExtra("atws.root.fragment", AppFacade.getActivityProvider().getEventsClass());
            } else {
                Logger.logWarning("Problem with location of last active activity! Returning quotes. Found items: " + intents);
                lastActivityIntent = new Intent(activity, clazz);
                lastActivityIntent.putExtra("atws.root.fragment", WatchlistSelectorFragment.class);
            }
        }
        Logger.logWithFlag("Last activity intent: " + lastActivityIntent, true);
        return lastActivityIntent;
    }

    /**
     * Maps standalone activity classes to the fragment the root container hosts in their place; it
     * returns null for unknown classes, and callers then keep the activity class.
     */
    public static Class getFragmentForActivity(final Class activityClass) {
        ActivityClassProvider provider = AppFacade.getActivityProvider();
        if (activityClass.equals(HomepageActivity.class)) {
            return provider.getHomepageFragmentClass();
        } else if (activityClass.equals(AccountActivity.class)) {
            return AccountFragment.class;
        } else if (activityClass.equals(QuotesActivity.class)) {
            return WatchlistSelectorFragment.class;
        } else if (activityClass.equals(provider.getRootClass())) {
            return provider.getBrowserClass();
        } else if (activityClass.equals(OptionExerciseListActivity.class)) {
            return OptionExerciseListFragment.class;
        } else if (activityClass.equals(ScannersWebAppActivity.class)) {
            return ScannersLibraryWebAppFragment.class;
        } else if (activityClass.equals(MtaActivity.class)) {
            return MtaFragment.class;
        } else if (activityClass.equals(CalendarActivity.class)) {
            return CalendarContainerFragment.class;
        } else if (NewsActivity.class.equals(activityClass)) {
            return getDefaultActivityClass();
        }

        return null;
    }

    /**
     * Chooses the first screen. A logged-in client gets the root container. An active app session
     * restores the last screen from settings. Any other state logs out.
     */
    public static void startInitialActivity(final AppCompatActivity activity) {
        Client client = Client.getInstance2();
        if (client.isLoggedIn()) {
            startRootContainer(activity);
        } else if (client.isAppSessionActive()) {
            PersistentSettings settings = UserPersistentStorage.getSettings();
            Intent fyiIntent = null;

            Class lastActivityClass = null;
            if (settings != null) {
                lastActivityClass = settings.getLastActivityClass();
            }
            Class lastRootFragment = settings == null ? null : settings.getLastRootFragment();
            String lastFragment = settings == null ? null : settings.getLastFragmentKey();
            boolean homepageSupported = HomepageFragment.isHomeSupported();
            // True when settings are missing or report isHomepageFirst as false.
            boolean homepageFirst = !(settings != null && settings.isHomepageFirst());

            // The FYI intent is a candidate target; later branches can clear it, and if it
            // survives it is used in place of the restored screen.
            if (Control.getInstance().getAuthStore().isIbotEnabled()) {
                fyiIntent = BaseFyiListLogic.createFyiIntent(activity);
            }

            // A stored standalone activity that has a fragment equivalent is redirected into the
            // root container with that fragment. For example, QuotesActivity becomes
            // RootContainerActivity with WatchlistSelectorFragment.
            if (lastActivityClass != null && !lastActivityClass.equals(RootContainerActivity.class)) {
                Class rootFragmentCheck = getFragmentForActivity(lastActivityClass);
                if (rootFragmentCheck != null) {
                    lastActivityClass = RootContainerActivity.class;
                    lastRootFragment = rootFragmentCheck;
                }
            }

            if (lastActivityClass == null) {
                lastActivityClass = RootContainerActivity.class;
            }
            // Only root container targets are normalized. A null fragment defaults to the
            // watchlist selector before the homepage and feature checks below.
            if (lastActivityClass.equals(RootContainerActivity.class)) {
                if (lastRootFragment == null) {
                    lastRootFragment = WatchlistSelectorFragment.class;
                }
                // The homepage override also drops the FYI intent so that the homepage is what
                // opens.
                if (homepageSupported && homepageFirst) {
                    lastRootFragment = AppFacade.getActivityProvider().getHomepageFragmentClass();
                    fyiIntent = null;
                }
                // Only the first matching branch of this chain applies. Each branch replaces a
                // fragment that is not allowed or cannot be restored with the one to show in its
                // place.
                if (!homepageSupported && StringUtils.isEqual(lastRootFragment.getName(), HomepageFragment.class.getName())) {
                    lastRootFragment = AppFacade.getActivityProvider().getEventsClass();
                    fyiIntent = null;
                    Logger.logDebug("Homepage is not allowed. " + lastRootFragment + " will be used instead");
                } else if (Control.getInstance().getAuthStore().isOptionExerciseDisabled() && StringUtils.isEqual(OptionExerciseListFragment.class.getName(), lastRootFragment.getName())) {
                    Logger.logDebug("Option Exercise is not allowed. " + WatchlistSelectorFragment.class + " will be used instead");
                    lastRootFragment = WatchlistSelectorFragment.class;
                } else if (AppFacade.getActivityProvider().getDepositClass().equals(lastRootFragment)) {
                    lastRootFragment = getDefaultActivityClass();
                } else if (ExploreContainerFragment.class.equals(lastRootFragment)) {
                    lastRootFragment = ExploreSelectorFragment.class;
                } else if (ForecastMarketsWebAppFragment.class.equals(lastRootFragment)) {
                    lastRootFragment = ForecastSelectorFragment.class;
                } else if (QuotesFragment.class.equals(lastRootFragment) || ImpactQuotesFragment.class.equals(lastRootFragment) || SimplifiedWatchlistFragment.class.equals(lastRootFragment)) {
                    lastRootFragment = WatchlistSelectorFragment.class;
                }
            }

            // buildLastActivityIntent always returns an intent, so the extra below always has a
            // target.
            Intent lastActivityIntent = fyiIntent;
            if (lastActivityIntent == null) {
                lastActivityIntent = buildLastActivityIntent(activity, lastActivityClass, lastRootFragment, lastFragment);
            }
            // Marked on whichever intent was chosen, including the FYI intent.
            lastActivityIntent.putExtra("open_in_root", true);

            activity.startActivity(lastActivityIntent);
        } else {
            Logger.logWarning("Nav blank can not define initial activity. Login cancelled already! Logging out...");
            LogoutManager.logout(OcraKeyStore.DEFAULT);
        }

        // Runs after all three branches, including the logout one.
        if (AppType.impact()) {
            FeedbackClickHandler.countLogin();
        }
    }

    /**
     * Always opens the root container with the provider's events fragment, whatever was stored.
     */
    public static void startRootContainer(final Activity activity) {
        final Intent rootIntent = new Intent(activity, RootContainerActivity.class);
        rootIntent.putExtra("atws.root.fragment", AppFacade.getActivityProvider().getEventsClass());
        activity.startActivity(rootIntent);
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public boolean isCustomTitleAllowed() {
        return false;
    }

    /**
     * Records the collapsing state only when forceVerify is set; isAllowedToShow consumes that
     * value once.
     */
    @Override
    public boolean isAllowedToCreate(boolean forceVerify) {
        if (forceVerify) {
            m_wasCollapsed = ActivityCollapser.getInstance().isCollapsing();
        }

        return super.isAllowedToShow();
    }

    @Override
    public void onCreateContent(final Bundle savedInstanceState) {
        setContentView(R.layout.nav_menu_blank_activity);

        m_handler = new Handler();
        m_troubleReportContainer = findViewById(R.id.trouble_report_container);

        Button openNavigationButton = (Button) findViewById(R.id.open_navigation);
        Spanned text = BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.OPEN_NAVIGATION_UDERLINED));
        openNavigationButton.setText(text);

        Button reportButton = (Button) findViewById(R.id.report_problems);
        text = BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.REPORT_PROBLEM_UDERLINED));
        reportButton.setText(text);

        // A saved state means the system is recreating this screen. The initial navigation is
        // skipped and m_initialized stays false, so isAllowedToShow treats it as a restore.
        if (savedInstanceState == null) {
            startInitialActivity(this);
            m_initialized = true;
        }
    }

    @Override
    public boolean isAllowedToShow() {
        // A restore is detected when no collapse is under way (the recorded value, or the live one
        // if none was recorded) and this instance did not run the initial navigation. The
        // watchlist is then opened in the root.
        if ((m_wasCollapsed != null && !m_wasCollapsed || m_wasCollapsed == null && !ActivityCollapser.getInstance().isCollapsing()) &&
                !m_initialized) { // this activity is restored
            Intent intent = ActivityCollapser.createWatchlistIntent(this);
            intent.putExtra("open_in_root", true);

            startActivity(intent);
            Logger.logError("restoring NavMenuBlankActivity when not collapsing - open QuotesActivity");
        }
        // Both flags are reset so that a later show is judged afresh.
        m_wasCollapsed = null;
        m_initialized = false;
        return super.isAllowedToShow();
    }

    @Override
    public boolean hasNavMenuSupport() {
        return false;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean shouldAutoStartup() {
        return false;
    }

    /**
     * Each resume hides the area and schedules it to appear after 1000 ms; onPause cancels that,
     * so it shows only if the screen stays in front for a full second.
     */
    @Override
    public void onResumeSetup() {
        super.onResumeSetup();

        hideTroubleArea();
        if (m_handler != null) {
            m_handler.postDelayed(m_showTroubleAreaTask, 1000L);
        }
    }

    @Override
    public boolean isFeedbackAllowed() {
        return false;
    }

    /**
     * Removes the pending show task before hiding, so the area cannot reappear after a pause.
     */
    public final void hideTroubleArea() {
        if (m_handler != null) {
            m_handler.removeCallbacks(m_showTroubleAreaTask);
        }

        if (m_troubleReportContainer != null) {
            m_troubleReportContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public RootActivity getTarget() {
        return new RootActivity(NavMenuBlankActivity.class);
    }

    /**
     * Takes a View parameter as a layout click handler; starts the crash report upload with
     * m_logDialogTask as its callback.
     */
    @SuppressWarnings("UnusedParameters")
    public void onLogUpload(final View view) {
        Uploader.uploadCrashReport(this, null, m_logDialogTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideTroubleArea();
    }

    @Override
    public String getSubscriptionName() {
        return "NavMenuBlankActivity";
    }

    /**
     * Static accessor; returns null if called before onCreateContent has found the view.
     */
    public static View getTroubleReportContainer(NavMenuBlankActivity activity) {
        return activity.m_troubleReportContainer;
    }
}
