/*
 * Serves as the common base of the app's screens. It gates creation and display, builds each
 * screen's window around a shared root layout with a header of toolbars, and keeps per-screen
 * privacy mode, subscription and tooltip state. onCreate decides between finishing and the normal
 * path; only the normal path creates the ActivityLogic delegate and RoRwSwitchLogic and then calls
 * onCreateContent, where subclasses call setContentView, which inflates the root layout, fills the
 * toolbars list and may wrap the result in the delegate's nav menu. The final lifecycle methods
 * report to the ActivityStateMask returned by getModel2 and forward to overridable hooks, and
 * runDestroyLogic runs once, from onPause when finishing or from onDestroy. Static helpers refresh
 * toolbar icons and handle the back key for any Activity, while the static instanceCounts map and
 * allowedToShowFlag are shared by every screen.
 */
package atws.activity.base;

import static utils.CommonUtils.logDebug;
import static utils.CommonUtils.logError;
import static utils.CommonUtils.logErrorWithCause;
import static utils.CommonUtils.logInfo;
import static utils.CommonUtils.logWarning;
import static utils.CommonUtils.logWithFlag;

import app.settings.AppConfigLogic;

import app.attrs.LoginSubscription;
import app.attrs.SubscriptionMgr;
import app.attrs.TwsPlatform;

import app.logging.Logger;
import app.logging.StringUtils;

import app.nav.ActivityDialogs;
import app.nav.AppFacade;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.SMSToLorvaViaBottomSheet;
import atws.activity.main.UiPoster;
import atws.activity.navmenu.BaseNavMenu;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuHandler;
import atws.activity.rating2.RatingBottomSheet;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.alerts.AlertDialogs;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContractDetailsHost;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.base.StateProvider;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.app.Analytics;
import atws.shared.app.AppPlatformInfo;
import atws.shared.app.AppRestarter;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.persistent.FeatureIntroManager;
import atws.shared.app.FyiCounterHandler;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryMode;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.ContentState;
import atws.shared.ui.component.ErrorLogger;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.component.VisibilityTextView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipManager;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;
import atws.shared.util.PermissionsManager;
import atws.shared.util.PipUtils;
import atws.shared.util.PositionMapper;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.ThemeUtils;
import atws.util.RootActivity;
import atws.util.UiUtil;

import app.bulletin.BulletinsCallback;

import app.feedback.FeedbackClickHandler;

import app.http2.CqeManager;
import app.http2.CqeNotice;

import app.locale.LanguageManager;

import app.ces.CesConfigManager;

import timing.AppState;

import app.subscription.NamedSubscription;

import events.ActivityListener;

import notices.DirectDebitAccount;
import messages.PageConfig;

import impact.EventTracker;

import app.contract.selection.ContractSelectedParcelable;

import resources.AndroidResources;

import com.google.android.material.snackbar.Snackbar;

import control.AppType;
import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import telemetry.TelemetryAppComponent;

import utils.CommonUtils;
import utils.DialogDispatcher;
import utils.PrefixedLogger2;
import utils.SimulationFlag;

/**
 * The many interfaces let fragments, delegates and helpers reach this screen through narrow views
 * of it. Several methods below answer the same question under different names by forwarding to one
 * another, so overriding the method at the end of such a chain changes every name at once.
 */
public abstract class BaseActivity extends AppCompatActivity implements FragmentCallbacks, StateProvider, ViewHost, PositionMapper,
        BulletinsCallback, ActivityHost, RequestCodeHost, ContentState, ContractDetailsHost, SubscriptionHost, MessageHost, AlertDialogs.AlertHost,
        ActivityListener, NamedSubscription, ErrorLogger {

    /**
     * Live instances per activity component: onCreate adds one at its very end and finalize
     * subtracts one. It is static and shared by all screens, and it is a ConcurrentHashMap because
     * finalize may run on a thread other than the UI thread.
     */
    public static final Map<ComponentName, Integer> instanceCounts = new ConcurrentHashMap<>();
    /**
     * Static gate read by isAllowedToShow together with UiUtil.canCollapseAll. This class only
     * ever sets it back to true, at the end of onCreate's guarded block and of onResume.
     */
    public static boolean allowedToShowFlag = true;
    /**
     * Off unless switched on. updateInstanceCount passes ConfigStorage.isGcEnabledOnLimit as its
     * default and, when the flag resolves on, requests System.gc once a component has more than
     * three instances.
     */
    public static final SimulationFlag instanceCounterEnabled = new SimulationFlag.OffSimulationFlag("Allow to show instance counter in header");

    public TwsCollapsingLayout collapsingLayout;
    public View headerView;
    public View contentView;
    /**
     * The screen's ActivityLogic, created in onCreate only when the screen is allowed to create
     * and the root check passes. On the finishing paths it stays null, which is why most callers
     * below test it first.
     */
    public ActivityLogic delegate;
    /**
     * True from onStop until the next onResumeSetup; onPictureInPictureModeChanged uses it to pick
     * between the exit and enter hooks.
     */
    public boolean stopped;
    /**
     * Receives queueStart from onStart and queueStop from onStop, once each per visible period.
     */
    public final PlatformReadyTasks platformReadyTasks = new PlatformReadyTasks(this);
    /**
     * Makes runDestroyLogic run once: onPause runs it when finishing and onDestroy calls it again,
     * but only the first call does the work.
     */
    public boolean destroyLogicDone;
    public RoRwSwitchLogic switchLogic;
    public ContractSelectedParcelable contractDetails;
    public FeedbackClickHandler messageHelper;
    public boolean transparent;
    /**
     * Built lazily by getSubscriptionCallbacks and reused afterwards; runDestroyLogic unsubscribes
     * with it when the screen finishes.
     */
    public BaseSubscription.SubscriptionKey subscriptionKey;
    /**
     * Re-entrancy guard for onActivityResult: it stays set for the duration of one call, so a
     * nested call is logged and dropped.
     */
    public boolean handlingActivityResult;
    /**
     * Theme resource and attribute values captured in onCreate for themeable screens. onResume
     * compares them with the current ones and recreates the screen when either differs.
     */
    public int themeResId;
    public int[] themeAttrs = new int[0];
    public boolean openInRoot;
    /**
     * Backs mapPosition and setPositionPair. setTheme clears it, so values stored under one theme
     * are not returned after a theme change.
     */
    public final Map<Integer, Integer> themeAttributes = new ConcurrentHashMap<>();
    /**
     * Chooses the root layout in inflateRootLayout. It takes effect only if setContainerType is
     * called before setContentView.
     */
    public ContainerType containerType = ContainerType.LINEAR_LAYOUT;
    /**
     * Set by disableHeader. When true, hasHeader is false and requestWindowFeatures skips
     * FEATURE_NO_TITLE, so setContentView uses the subclass layout as it is.
     */
    public boolean layoutDisabled = false;
    /**
     * Decided in onCreate before onCreateContent. When false, the header stub is removed instead
     * of inflated, though hasHeader can still be true through nav menu support.
     */
    public boolean useRootLayout = true;
    /**
     * Filled by initializeHeader, which clears it first. With a collapsing header it holds the
     * source toolbar, then the target toolbar, and applyWindowInsets depends on that order.
     */
    public final ArrayList<TwsToolbar> toolbars = new ArrayList<>();
    /**
     * Current privacy mode of this screen. Null means not yet decided, and in that case isEmpty2
     * falls back to ConfigStorage.isPrivacyModeDefault.
     */
    public Boolean privacyMode;
    /**
     * The ConfigStorage privacy default seen last. When the stored default no longer matches it,
     * onCreate and onResume reset both privacy fields to the new default, dropping the screen's
     * own choice.
     */
    public boolean privacyModeConfig;
    public boolean hasCollapsingHeader = false;
    /**
     * Privacy toggles registered through updatePrivacyView that no toolbar owned at registration
     * time. togglePrivacyMode updates them together with the toolbars' toggles.
     */
    public final ArrayList<CheckableImageView> privacyToggleViews = new ArrayList<>();
    /**
     * Consulted only by the three-argument startActivityForResult, and only while
     * shouldDebounceIntents returns true.
     */
    public final DebouncedIntentManager intentDebouncer = new DebouncedIntentManager();
    /**
     * The dialog the delegate built for id 93. applyWindowInsets pads its content and
     * dismissPaperTradingDialog closes it.
     */
    public Dialog paperTradingDialog;
    /**
     * Value of ConfigStorage.isPersistentFlagEnabled at creation. onResume recreates the screen
     * when the stored value has changed since then.
     */
    public boolean lastPersistentFlag;

    /**
     * Whether onCreate put FLAG_SECURE on the window. onResume recreates the screen when
     * isPersistedPrivacy no longer agrees, because the flag is applied only during onCreate.
     */
    public boolean secureFlagSet;

    /**
     * Shared by onNavMenuClick. It reads getActivityLogic only when it runs, so a delegate that is
     * still null at that moment is skipped.
     */
    public final Runnable navMenuRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivityLogic() != null) {
                getActivityLogic().refreshNavMenu();
            }
        }
    };

    /**
     * Final, so every screen follows the same order: window security, language and title first,
     * then the theme before super.onCreate because a theme must be in place before views are
     * inflated, then system bar styling, and then the guarded creation block.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        applySecureWindow();
        LanguageManager.onActivityCreated(this);
        // Resolve title dynamically.
        try {
            // The manifest label is applied only when the activity declares a label resource, that
            // is, when labelRes is not zero.
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
            int labelRes = activityInfo.labelRes;
            if (labelRes != 0) {
                setTitle(labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            logErrorWithCause("Activity title resolution failed.", e);
        }
        if (isThemeable()) {
            themeResId = getThemeResId();
            themeAttrs = ThemeUtils.getThemeAttributes(this);
            setTheme(themeResId);
        }
        Boolean darkThemeOverride = getDarkThemeOverride();
        boolean isDarkTheme = darkThemeOverride == null ? ThemeUtils.isDarkTheme(this) : darkThemeOverride;
        // With edge-to-edge, the status bar gets transparent auto scrims and the navigation bar
        // gets a dark or light scrim. Otherwise the navigation bar is made transparent and, for a
        // light theme, its icons are switched to the light-bar variant.
        if (ScreenMetrics.edgeToEdgeEnabled) {
            SystemBarStyle systemBarStyle = isDarkTheme ? SystemBarStyle.dark(ScreenMetrics.getDarkScrim()) : SystemBarStyle.light(ScreenMetrics.getLightScrim(), ScreenMetrics.getDarkScrim());
            EdgeToEdge.enable(this, SystemBarStyle.auto(0, 0), systemBarStyle);
        } else {
            Window w = getWindow();
            w.setNavigationBarColor(Color.TRANSPARENT);
            if (!isDarkTheme) {
                View decorView = w.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        // Status bar icon colour follows a separate override: getSystemDarkOverride, or the
        // current theme when it returns null. This lets the status bar follow a different setting
        // from the rest of the window.
        Boolean systemDarkOverride = getSystemDarkOverride();
        boolean isSystemDark = systemDarkOverride == null ? ThemeUtils.isDarkTheme(this) : systemDarkOverride;
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!isSystemDark);

        lastPersistentFlag = ConfigStorage.instance.isPersistentFlagEnabled();

        logState("onCreate(" + (savedInstanceState == null ? "null" : "savedInstanceState") + ")");

        // The framework requires super.onCreate to be called exactly once. created records whether
        // the try block got that far, and the finally block makes the call when an exception
        // struck earlier, for example inside onPreCreate or getModel2().onCreate.
        boolean created = false;
        try {
            onPreCreate(savedInstanceState);

            // Contract data passed under this key is unpacked after onPreCreate, which therefore
            // still sees null, and before onCreateContent.
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("atws.contractdetails.data")) {
                contractDetails = ContractSelectedParcelable.fromBundle(bundle);
            }

            final boolean allowedToCreate = isAllowedToCreate(true);
            // The root check (RootActivity.onActivityStarted) is only asked when creation is allowed. The model's onCreate runs only
            // when both checks pass.
            final boolean rooted = allowedToCreate && RootActivity.onActivityStarted(this);
            if (allowedToCreate && rooted) {
                getModel2().onCreate();
            }
            super.onCreate(savedInstanceState);
            created = true;

            // Not allowed to create. With a restart pending, the screen just finishes; the login
            // screen then sets the restart request again after its finish, and any other screen
            // runs onFinishHook. Without a pending restart, the subscription is deactivated and
            // the screen is finished by force.
            if (!allowedToCreate) {
                if (!canGoBack()) {
                    logWarning("onCreate: not allowed to create: " + this);
                }

                if (AppRestarter.isRestartRequested()) {
                    finish();
                    if (ActivityCollapser.isSameActivity(this, LoginSubscription.getLoginActivityClass())) {
                        AppRestarter.setRestartRequested(true);
                    } else {
                        onFinishHook();
                    }
                } else {
                    updateSubscriptionIfActive(false);
                    UiUtil.finishActivityForced(this);
                }
            } else if (!rooted) {
                showMaxScreensToast();
                finish();
            } else {
                final Intent launchIntent = getIntent();
                final Bundle intentExtras = launchIntent != null ? launchIntent.getExtras() : null;
                if (intentExtras != null) {
                    // Both flags stay false when the intent carries no extras.
                    transparent = intentExtras.getBoolean("atws.activity.transparent", false);
                    openInRoot = intentExtras.getBoolean("open_in_root", false);
                }

                // The delegate and switch logic must exist before onCreateContent, because content
                // code may call getActivityLogic or getSwitchLogic, and getSwitchLogic throws
                // while switchLogic is null.
                delegate = createDelegate(createDelegateCallbacks());
                switchLogic = createSwitchLogic();
                // A screen that names a header of its own (the book trader) keeps it.
                useRootLayout = isCustomTitleAllowed() || getHeaderLayoutRes() != R.layout.window_title_default;

                logState("onCreateGuarded()");
                onCreateContent(savedInstanceState);
                // These steps run after onCreateContent because toolbars is filled only when the
                // subclass calls setContentView; attachNavClick would find no toolbars before
                // that.
                applyDecorFlags();
                attachNavClick();
                onFabLaunched(R.id.tradeLaunchpadFAB);

                // A failure disables hot keys for the whole process through the static
                // BaseUIUtil.hotKeysDisabled, so later screens and onReconnect no longer try.
                if (!BaseUIUtil.hotKeysDisabled) {
                    try {
                        DebugMenuActions.attachDelayedClickListener(this);
                    } catch (Exception e) {
                        BaseUIUtil.hotKeysDisabled = true;
                        logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
                    }
                }

                // Example: a saved PrivacyModeConfig of true while the default is now false means
                // the setting changed while the screen was gone, so both fields become false. When
                // the saved config matches the default, the saved PrivacyMode is restored, or the
                // default if it is absent.
                if (savedInstanceState != null) {
                    privacyModeConfig = savedInstanceState.getBoolean("PrivacyModeConfig",
                            ConfigStorage.instance.isPrivacyModeDefault());
                    if (privacyModeConfig != ConfigStorage.instance.isPrivacyModeDefault()) {
                        privacyModeConfig = privacyMode = ConfigStorage.instance.isPrivacyModeDefault();
                    } else {
                        privacyMode = savedInstanceState.getBoolean("PrivacyMode",
                                ConfigStorage.instance.isPrivacyModeDefault());
                    }
                } else {
                    privacyModeConfig = privacyMode = ConfigStorage.instance.isPrivacyModeDefault();
                }

                // The survey is offered only on a fresh creation, not when the screen is recreated
                // from saved state, and only when the subclass allows it.
                boolean shouldShowSurvey = savedInstanceState == null && shouldShowSurvey();
                if (shouldShowSurvey) {
                    CesConfigManager.instance.showSurveyIfDue(getSupportFragmentManager());
                }
            }

            // Reached on every path through the try block that did not throw, including the
            // finishing ones.
            allowedToShowFlag = true;

            int flags = getIntent().getFlags();
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                logWithFlag("BaseActivity.onCreate with FLAG_ACTIVITY_CLEAR_TOP. destroying all other SameClassSubscriptions on " + this, true);
                //destroy same class subscriptions leaving only current one.
                SubscriptionMgr.unsubscribeRelated(getSubscriptionCallbacks());
            }
        } catch (InflateException e) {
            logErrorWithCause("Low memory : " + e, e);
            Toast.makeText(getApplicationContext(), "Error:Low memory. Please restart application.", Toast.LENGTH_LONG).show();
            finish();
        } catch (Throwable t) {
            logErrorWithCause("Error in onCreate() on " + this + " : " + t, t);
        } finally {
            if (!created) {
                super.onCreate(savedInstanceState);
            }
        }
        // Placed outside the try so insets are wired whenever content exists. contentView stays
        // null when the screen never called setContentView, for example on the finishing paths.
        if (contentView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> onApplyInsets(v, windowInsets));
        }
        // Counted for every created instance, finished or not; finalize takes the count back.
        updateInstanceCount(true);
    }

    public boolean shouldInsertFragments() {
        return true;
    }

    public void onPreCreate(Bundle savedInstanceState) {
    }

    @Override
    public void refreshContent() {
        getMessageHelper().attachClickListeners();
    }

    @Override
    public void onReconnect() {
        if (!BaseUIUtil.hotKeysDisabled) {
            try {
                DebugMenuActions.promptDebugHotkey(this);
            } catch (Exception e) {
                BaseUIUtil.hotKeysDisabled = true;
                logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    /**
     * Example: layoutDisabled false, useRootLayout false and a nav menu present give true. The
     * root layout is then inflated, but initializeHeader removes the header stub.
     */
    public boolean hasHeader() {
        return !layoutDisabled && (useRootLayout || hasNavMenuSupport());
    }

    public boolean hasNavMenuSupport() {
        return NavMenuHandler.hasNavMenu(this);
    }

    public boolean supportsTooltips() {
        return false;
    }

    /**
     * Whether the screen is a root of the navigation; screens opened on top of another say false.
     */
    public boolean isNavigationRoot() {
        return true;
    }

    /**
     * Whether the screen is the root screen of the app.
     */
    public boolean isRootScreen() {
        return false;
    }

    /**
     * Whether the screen is an order entry screen.
     */
    public boolean isOrderEntryScreen() {
        return false;
    }

    public int getHeaderLayoutRes() {
        return R.layout.window_title_default;
    }

    /**
     * Trace by mode. Null does nothing. NO_LOGIN_REQUIRED_DROP_TO_WELCOME, or LOGIN_REQUIRED
     * without an active session, collapses the stack to the home class. NO_LOGIN_REQUIRED, or
     * LOGIN_REQUIRED with an active session, runs processStartupMode. Any other mode does nothing.
     */
    public void proceedWithStartupMode(AppStartupParamsMgr.StartupMode startupMode) {
        AppStartupParamsMgr.LoginMode mode = startupMode != null ? startupMode.loginMode() : null;
        if (mode != null) {
            if (mode != AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME
                    && !(mode == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && !Control.getInstance().isSessionActive())) {
                if (mode == AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED
                        || (mode == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && Control.getInstance().isSessionActive())) {
                    logWithFlag(startupMode + ".proceedInMode(...)", true);
                    processStartupMode(startupMode);
                }
            } else {
                ActivityCollapser.getInstance().collapse(this, AppFacade.getInstance().getHomeClass());
            }
        }
    }

    /** Carries out the startup mode from this screen; screens with their own handling override it. */
    public void processStartupMode(AppStartupParamsMgr.StartupMode startupMode) {
        startupMode.proceedInMode(this);
    }

    public boolean shouldRestoreState() {
        return isRestoreAllowed();
    }

    /**
     * The same question under the name some screens override.
     */
    public boolean isRestoreAllowed() {
        return true;
    }

    public void onStartupHook() {
    }

    public boolean isRoRwSwitchSupported() {
        return true;
    }

    public boolean shouldAutoStartup() {
        return true;
    }

    /**
     * Called from onResume only when isAllowedToShow holds. The startup mode is applied on every
     * such resume while shouldRestoreState returns true.
     */
    public void onResumeSetup() {
        if (delegate != null) {
            delegate.activateActivity();
        }
        stopped = false;
        if (shouldRestoreState()) {
            proceedWithStartupMode(AppStartupParamsMgr.getStartupMode());
        }
    }

    /**
     * The supported check short-circuits. getSwitchLogic, which throws while switchLogic is null,
     * is therefore reached only for screens that support the switch.
     */
    public final boolean canSwitchRoRw() {
        return isRoRwSwitchSupported() && !getSwitchLogic().isHandled();
    }

    public boolean isMenuShown() {
        return delegate != null && delegate.isMenuShown();
    }

    /**
     * A UiPoster gets the refresh posted through post2 instead of running it inside the click.
     */
    public void onNavMenuClick(View view) {
        if (this instanceof UiPoster) {
            ((UiPoster) this).post2(navMenuRunnable);
        } else {
            navMenuRunnable.run();
        }
    }

    /**
     * The config menu is shown as managed dialog 82; dismissMenuDialog removes the same id.
     */
    @Override
    public void onPageConfigMenuClick(View view) {
        prepareOptionsMenu();
        showDialog(82);
    }

    /**
     * Returning false keeps the framework from showing an options menu, so ConfigMenuSupport
     * screens show the dialog in its place.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this instanceof ConfigMenuSupport) {
            prepareOptionsMenu();
            showDialog(82);
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void dismissMenuDialog() {
        removeDialog(82);
    }

    /**
     * Views that already have a click listener keep it, so a listener the subclass set is not
     * replaced. onCreate calls this after onCreateContent.
     */
    public void attachNavClick() {
        for (TwsToolbar twsToolbar : toolbars) {
            if (twsToolbar != null) {
                View nav = twsToolbar.getNavigationView();
                if (nav != null && !nav.hasOnClickListeners()) {
                    nav.setOnClickListener(this::onNavMenuClick);
                }
            }
        }
    }

    public void onPermissionsResult(boolean granted) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionsManager.requestCodeStorage) {
            boolean permissionsGranted = PermissionsManager.isStorageGranted(permissions, grantResults);
            if (!permissionsGranted) {
                PermissionsManager.setStorageDialogDismissed(false);
                Toast.makeText(this, AndroidResources.getString(R.string.PERMISSIONS_WERE_NOT_GRANTED), Toast.LENGTH_LONG).show();
            }
            onPermissionsResult(permissionsGranted);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (prepareIntent(intent)) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * prepareIntent runs first. When the debouncer flags the intent as a repeat, the start is
     * dropped with a warning and no result will arrive.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (prepareIntent(intent)) {
            if (shouldDebounceIntents() && intentDebouncer.shouldDebounce(intent)) {
                logWarning("Skip startActivityForResult due to debounced intent for " + this + " and " + intent);
            } else {
                super.startActivityForResult(intent, requestCode, options);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (prepareIntent(intent)) {
            super.startActivity(intent);
        }
    }

    public boolean shouldDebounceIntents() {
        return true;
    }

    /**
     * Stamps the intent with a fresh request counter unless one is already present; the started
     * screen reads the same extra in getSubscriptionCallbacks to build its subscription key.
     * Returns false after logging an analytics event when no activity resolves the intent, and the
     * callers then skip the start.
     */
    public final boolean prepareIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get("atws.intent.counter") == null) {
            intent.putExtra("atws.intent.counter", RequestCodeHost.nextRequestCode());
        }
        BaseFyiListLogic.putLogId(this, intent);
        if (BaseUIUtil.canResolveIntent(intent)) {
            return true;
        } else {
            Analytics.logEvent(Analytics.Event.EXCEPTION, new IllegalArgumentException("Non-fatal can not open intent"), intent.toString());
            return false;
        }
    }

    /**
     * Swaps the root layout's content stub for the screen's own layout. The cast assumes the root
     * layout contains R.id.contentViewStub.
     */
    public void inflateContentStub(int rootLayoutResId, View contentView) {
        ViewStub viewStub = (ViewStub) contentView.findViewById(R.id.contentViewStub);
        viewStub.setLayoutResource(rootLayoutResId);
        viewStub.inflate();
    }

    /**
     * With expandable true, the stub becomes the header layout from getHeaderLayoutRes and
     * toolbars is rebuilt from it. With false, the stub is removed from the root so no header
     * space remains.
     */
    public final void initializeHeader(View rootView, boolean expandable) {
        ViewStub headerView = (ViewStub) rootView.findViewById(R.id.headerViewStub);
        if (headerView != null) {
            if (expandable) {
                headerView.setLayoutResource(getHeaderLayoutRes());
                this.headerView = headerView.inflate();
                toolbars.clear();

                final View collapsing = this.headerView.findViewById(R.id.collapsingHeader);
                hasCollapsingHeader = collapsing != null;
                if (hasCollapsingHeader) {
                    // A collapsing header contributes the source toolbar and then the target
                    // toolbar, each only if present.
                    final int[] ids = {R.id.source, R.id.target};
                    for (final int id : ids) {
                        final TwsToolbar twsToolbar = (TwsToolbar) this.headerView.findViewById(id);
                        if (twsToolbar != null) {
                            toolbars.add(twsToolbar);
                        }
                    }
                    collapsingLayout = (TwsCollapsingLayout) collapsing;
                } else if (this.headerView instanceof TwsToolbar) {
                    toolbars.add(((TwsToolbar) this.headerView));
                } else {
                    logInfo("Custom window title is not a TwsToolbar.");
                }
            } else {
                ((ViewGroup) rootView).removeView(headerView);
            }
        } else {
            logError("HeaderViewStub wasn't find in twsContentView in initializeTwsToolbar(...).");
        }
    }

    /**
     * The first toolbar, or null when no header toolbar was found.
     */
    public TwsToolbar getToolbar() {
        return toolbars.isEmpty() ? null : toolbars.get(0);
    }

    public List<TwsToolbar> getToolbars() {
        return toolbars;
    }

    public List<View> getExtraToolbars() {
        return new ArrayList<>();
    }

    public List<View> getNotificationViews() {
        return new ArrayList<>();
    }

    /**
     * Collects only the toolbars' feedback views. getNotificationViews and getExtraToolbars above
     * return new empty lists unless overridden.
     */
    public List<View> getFeedbackViews() {
        final List<View> list = new ArrayList<>();
        for (TwsToolbar twsToolbar : getToolbars()) {
            View feedback = twsToolbar.getFeedbackView();
            if (feedback != null) {
                list.add(feedback);
            }
        }
        return list;
    }

    /**
     * Restore instance state
     */
    public void onRestoreStateHook(Bundle savedInstanceState) {
    }

    /**
     * Save instance state
     */
    public void onSaveStateHook(Bundle outState) {
    }

    /**
     * The creating argument is true from onCreate and false from state save and restore. It is
     * ignored here, so subclasses are free to answer differently per phase.
     */
    public boolean isAllowedToCreate(boolean creating) {
        return isAllowedToShow();
    }

    public boolean isAllowedToShow() {
        return allowedToShowFlag && UiUtil.canCollapseAll(this);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public ViewGroup inflateGroup(int layoutResId) {
        return (ViewGroup) getLayoutInflater().inflate(layoutResId, null);
    }

    public void showMaxScreensToast() {
        Toast.makeText(this, R.string.MAX_SCREENS_REACHED, Toast.LENGTH_LONG).show();
    }

    public void onCreateContent(Bundle savedInstanceState) {
        onCreateGuarded(savedInstanceState);
    }

    /**
     * The content hook under the name some screens override.
     */
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Screens without a title of their own (the header of the root layout) return false.
     */
    public boolean isCustomTitleAllowed() {
        return true;
    }

    /**
     * Called before the page config menu dialog is shown.
     */
    public void prepareOptionsMenu() {
    }

    /**
     * Final: the intent reaches onNewIntentHook only while isAllowedToShow holds; otherwise it is
     * logged and dropped.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        logState("onNewIntent()");
        super.onNewIntent(intent);
        if (isAllowedToShow()) {
            onNewIntentHook(intent);
        } else {
            logWithFlag("onNewIntent is ignored since allowedToShow() is false", true);
        }
    }

    public void onNewIntentHook(final Intent intent) {
        // processed by derived classes if needed
    }

    /**
     * Final and ordered. The state model is notified first, and runDestroyLogic and
     * shouldConsumeBackKey later read its isSavingInstanceState. Then the screen's own state and
     * the extra entry are written, and super runs last.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        getModel2().onSaveInstanceState();
        logState("onSaveInstanceState()");
        saveInstanceStateInt(savedInstanceState);
        addWorkaroundExtra(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Adds one fixed string entry to a non-null bundle. It is static so other activities can call
     * it too.
     */
    public static void addWorkaroundExtra(Bundle outState) {
        if (outState != null) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
    }

    /**
     * Also run from onPause with a throwaway Bundle, so the subclass hook and
     * delegate.restoreSubscriptions run on every pause that is not a finish, not only on real
     * state saves. PrivacyMode is written only once decided, and onCreate falls back to the
     * default when it is missing.
     */
    public void saveInstanceStateInt(Bundle outState) {
        boolean allowedToCreate = isAllowedToCreate(false);
        if (allowedToCreate) {
            RootActivity.redirectToRoot();
            onSaveStateHook(outState);
            if (delegate != null) {
                delegate.restoreSubscriptions();
            }

            outState.putBoolean("PrivacyModeConfig", privacyModeConfig);
            if (privacyMode != null) {
                outState.putBoolean("PrivacyMode", privacyMode);
            }
        } else if (!canGoBack()) {
            logWarning("saveInstanceStateInt: not allowed to create: " + this);
        }
    }

    /**
     * super restores the view state first; the subclass hook runs only while creation is still
     * allowed.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        logState("onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        if (isAllowedToCreate(false)) {
            onRestoreStateHook(savedInstanceState);
        } else if (!canGoBack()) {
            logWarning("restoreInstanceStateInt: not allowed to create: " + this);
        }
    }

    /**
     * Lookup order is the delegate, then any bottom sheet fragment that is a BaseFragmentHost,
     * then the framework. Only a delegate-built dialog for id 93 is kept as paperTradingDialog.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;
        if (delegate != null) {
            result = delegate.buildDialog(id, args);
            if (id == 93) {
                paperTradingDialog = result;
            }
        }

        if (result == null) {
            result = createBottomSheetDialog(getSupportFragmentManager().getFragments(), id, args, this);
        }

        return result == null ? super.onCreateDialog(id, args) : result;
    }

    /**
     * Returns the first non-null dialog from fragments that are both bottom sheets and
     * BaseFragmentHost. Returns null for a null or empty list, or when no fragment builds the id.
     */
    public static Dialog createBottomSheetDialog(List<Fragment> fragments, int id, Bundle args, Activity activity) {
        if (!CommonUtils.isCollectionEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof TwsBottomSheetDialogFragment && fragment instanceof BaseFragmentHost) {
                    Dialog result = ((BaseFragmentHost) fragment).createDialog(id, args, activity);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (delegate != null) {
            delegate.onDialogPrepared(id, dialog, args);
        }
    }

    /**
     * Dismisses the dialog only while it is showing and Control allows dismissal; the reference is
     * cleared only in that case.
     */
    public void dismissPaperTradingDialog() {
        if (paperTradingDialog != null && paperTradingDialog.isShowing() && Control.getInstance().isDialogDismissible()) {
            paperTradingDialog.dismiss();
            paperTradingDialog = null;
        }
    }

    @Override
    public View getContentView() {
        return getRootView2();
    }

    @Override
    public View getAnchorView() {
        return null;
    }

    /**
     * contentView is the view handed to setContentViewDrawer: the root layout with its header, or
     * the possibly tooltip-wrapped subclass view. It never includes the nav menu wrapper.
     */
    public View getRootView2() {
        return contentView;
    }

    @Override
    public View getRootView() {
        return getRootView2();
    }

    public View getContentRoot() {
        return getRootView2();
    }

    /**
     * The window's content frame, which holds the whole screen.
     */
    public FrameLayout getContentFrame() {
        return findViewById(android.R.id.content);
    }

    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                int oldBottom) {
    }

    /**
     * Final and run once. Pause handling and forgetting tooltips run only when a delegate exists.
     * The subscription is deactivated unless state is being saved, and it is removed from
     * SubscriptionMgr only when the screen is finishing, so a destroy that is not a finish leaves
     * it registered.
     */
    public final void runDestroyLogic() {
        if (destroyLogicDone) {
            return;
        }
        destroyLogicDone = true;
        logState("onDestroyLogic()");
        try {
            if (delegate != null) {
                onBeforeDestroy();
                delegate.handlePause();
                tooltipManager.forgetAll();
            }

            if (switchLogic != null) {
                switchLogic.release();
            }

            if (!getModel2().isSavingInstanceState()) {
                updateSubscriptionState(false);
            }
            if (isFinishing()) {
                BaseSubscription.SubscriptionKey key = subscriptionKey;
                if (key != null) {
                    SubscriptionMgr.unsubscribe(key);
                }
            }
        } catch (Throwable t) {
            logErrorWithCause("Error in onDestroyLogic() on " + this + " : " + t, t);
        }
    }

    public void onBeforeDestroy() {
    }

    /**
     * runDestroyLogic does nothing here when onPause already ran it for a finishing screen.
     * EditText editing is disabled on the old content afterwards.
     */
    @Override
    public void onDestroy() {
        logState("onDestroy()");
        super.onDestroy();
        getModel2().onDestroy();
        runDestroyLogic();
        messageHelper = null;

        if (contentView != null) {
            BaseUIUtil.disableEditTextEditing(contentView);
        }
    }

    /**
     * When not finishing, state is written to a throwaway Bundle so the subclass hook and the
     * subscription restore run. When finishing, destroy logic runs now instead of waiting for
     * onDestroy.
     */
    @Override
    public void onPause() {
        logState("onPause(isFinishing=" + isFinishing() + ")");
        getModel2().onPause();
        if (delegate != null) {
            delegate.pause();
        }
        if (!isFinishing()) {
            saveInstanceStateInt(new Bundle());
        }
        RootActivity.restoreRootActivity();
        super.onPause();
        logAndToast("pause");
        if (isFinishing()) {
            runDestroyLogic();
        }
    }

    /**
     * Marks the model as finishing before the framework's finish.
     */
    @Override
    public void finish() {
        logState("finish()");
        getModel2().markFinishing();
        super.finish();
    }

    /**
     * isEmbeddedAppLoaded is asked first and may itself show the FYI screen; the feature intro is
     * checked only when it did not.
     */
    @Override
    public void onDismissed2() {
        if (!isEmbeddedAppLoaded()) {
            FeatureIntroManager.instance.checkFeatureIntro(this, getIntent());
        }
    }

    /**
     * Decrements the instance count when the garbage collector reclaims the activity, pairing with
     * the increment at the end of onCreate.
     */
    @Override
    public void finalize() throws Throwable {
        updateInstanceCount(false);
        super.finalize();
    }

    @Override
    public void onBulletinsUpdated() {
        runOnUiThread(this::refreshIcons);
    }

    @Override
    public void onBulletinsCleared() {
        updateIconsVisibilityOnUi(this);
    }

    /**
     * A refresh was asked for from the header (bulletins, notifications): the toolbar icons show
     * the current counts again, then the session check of onRefreshRequested2 (the same request
     * under the name FragmentCallbacks gives it) runs.
     */
    @Override
    public void onRefreshRequested() {
        runOnUiThread(this::refreshIcons);
        runOnUiThread(this::onRefreshRequested2);
    }

    /**
     * Makes the drawable the window's background and returns it, so the screen can tint the
     * background that shows.
     */
    public Drawable getBackgroundDrawable(int drawableResId) {
        Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableResId, getTheme());
        if (drawable != null) {
            // mutate gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();
            getWindow().setBackgroundDrawable(drawable);
        }
        return drawable;
    }

    public void onAlertsUpdated() {
        updateIconsVisibilityOnUi(this);
    }

    /**
     * Updates toolbar icons, switching to the UI thread when called from another thread.
     */
    public static void updateIconsVisibilityOnUi(final Activity activity) {
        final Runnable runnable = () -> updateToolbarIcons(activity);
        if (AppState.isUiThread()) {
            runnable.run();
        } else {
            // Off the UI thread, the call is logged with a freshly thrown exception whose stack
            // trace shows the caller, and the update is then posted to the UI thread.
            try {
                throw new IllegalStateException("UI thread expected");
            } catch (Exception e) {
                logErrorWithCause("BaseActivity.updateIconsVisibility MOBILEPLAT-20765", e);
            }
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Works for any Activity: a BaseActivity supplies its toolbars list, and any other activity
     * supplies its R.id.twsToolbar0 if present. Notification buttons follow isInteractionLocked
     * and are redrawn, and feedback views follow isToolbarSuppressed. A BaseActivity without
     * toolbars applies the same rules to its notification views and extra toolbars.
     */
    public static void updateToolbarIcons(Activity activity) {
        BaseActivity baseActivity = activity instanceof BaseActivity ? (BaseActivity) activity : null;
        List<TwsToolbar> toolbars = baseActivity != null ? baseActivity.getToolbars() : null;
        if (toolbars == null) {
            toolbars = new ArrayList<>();
            TwsToolbar bar = activity.findViewById(R.id.twsToolbar0);
            if (bar != null) {
                //emulate toolbar logic for custom activities
                toolbars.add(bar);
            }
        }
        boolean toolbarSuppressed = isToolbarSuppressed(activity);
        if (toolbars.isEmpty()) {
            if (baseActivity != null) {
                for (View view : baseActivity.getNotificationViews()) {
                    UiUtil.setVisibleOrGone(view, isInteractionLocked(activity));
                    ((TwsNotificationButton) view).refreshDrawable();
                }
                for (View view : baseActivity.getExtraToolbars()) {
                    UiUtil.setVisibleOrGone(view, toolbarSuppressed);
                }
            } else {
                logWarning("Unable update IconsVisibility - no twsToolbar for " + activity);
            }
        }

        for (Object toolbar : toolbars) {
            TwsToolbar bar = (TwsToolbar) toolbar;
            View view = bar.getNotificationView();
            if (view != null) {
                UiUtil.setVisibleOrGone(view, isInteractionLocked(activity));
                ((TwsNotificationButton) view).refreshDrawable();
            }

            view = bar.getFeedbackView();
            if (view != null) {
                UiUtil.setVisibleOrGone(view, toolbarSuppressed);
            }
        }
        // With the toolbar suppressed, the screen's refreshContent runs, which in this class
        // re-attaches the message helper's click listeners.
        if (toolbarSuppressed && baseActivity != null) {
            baseActivity.refreshContent();
        }
        refreshNavMenu(activity);
        refreshToolbarIcons(activity);
    }

    public static void refreshNavMenu(Activity activity) {
        if (activity instanceof ActivityHost) {
            BaseNavMenu navMenu = ((ActivityHost) activity).getActivityLogic().getNavMenu();
            if (navMenu != null) {
                navMenu.refreshList();
            }
        }
    }

    public static void refreshToolbarIcons(Activity activity) {
        if (activity instanceof BaseActivity) {
            for (TwsToolbar toolbar : ((BaseActivity) activity).getToolbars()) {
                toolbar.updateIcons();
            }
        }
    }

    /**
     * True when the activity is a FeedbackHost whose isFeedbackAllowed holds; for a BaseActivity
     * that is the isFeedbackAllowed near the end of this class.
     */
    public static boolean isToolbarSuppressed(final Activity activity) {
        return activity instanceof FeedbackHost && ((FeedbackHost) activity).isFeedbackAllowed();
    }

    /**
     * True only when the user is logged in and the activity is an ActivityHost reporting isReady,
     * which BaseActivity does by default.
     */
    public static boolean isInteractionLocked(Activity activity) {
        return Control.getInstance().getAuthState().isLoggedIn() && activity instanceof ActivityHost && ((ActivityHost) activity).isReady();
    }

    /**
     * Final: layout work is skipped while the screen may not show, but insetsApplied is cleared in
     * either case, so the next insets pass adjusts the header to the new top inset.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        logState("onConfigurationChanged()");
        super.onConfigurationChanged(configuration);
        if (isAllowedToShow()) {
            onConfigChangedLayout(configuration);
        } else {
            logWithFlag("onConfiguartionChanged is ignored since allowedToShow() is false", true);
        }
        insetsApplied = false;
    }

    /**
     * The layout listener removes itself on its first call, so onLayoutChanged sees exactly one
     * layout after each configuration change. Open tooltips are dismissed either way.
     */
    public void onConfigChangedLayout(Configuration newConfig) {
        if (hasLayoutListener()) {
            View contentView = getRootView2();
            if (contentView != null) {
                contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                               int oldBottom) {
                        contentView.removeOnLayoutChangeListener(this);
                        BaseActivity.this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                    }
                });
            }
        }
        tooltipManager.dismissAll();
    }

    @Override
    public void onStart() {
        logState("onStart()");
        super.onStart();
        platformReadyTasks.queueStart();
        attachSearchListeners();
    }

    /**
     * Runs on each onStart, so search views get a fresh listener every time. With the MINI search
     * default, the title also opens search.
     */
    public final void attachSearchListeners() {
        for (TwsToolbar toolbar : toolbars) {
            if (toolbar != null) {
                final View searchView = toolbar.getSearchView();
                if (searchView != null) {
                    final View.OnClickListener listener = createSearchClickListener();
                    searchView.setOnClickListener(listener);
                    final TwsToolbar.SearchDefault searchDefault = toolbar.getSearchDefault();
                    if (searchDefault == TwsToolbar.SearchDefault.MINI) {
                        final View titleView = toolbar.getTitleView();
                        if (titleView != null) {
                            titleView.setOnClickListener(listener);
                        }
                    }
                }
            }
        }
    }

    public View.OnClickListener createSearchClickListener() {
        return this::onSearchClicked;
    }

    public void startDefaultActivity() {
        startActivity(SelectContractIntents.createBaseIntent(this));
    }

    private void onSearchClicked(View view) {
        startDefaultActivity();
    }

    /**
     * Final. recreate only schedules a new instance, and the rest of this method still runs on the
     * current one. A change of persisted privacy, theme or persistent flag each leads to recreate,
     * the last only when the theme check did not already recreate. NavMenuBlankActivity is exempt
     * from the theme check.
     */
    @Override
    public final void onResume() {
        if (secureFlagSet != isPersistedPrivacy()) {
            recreate();
        }
        LanguageManager.onActivityResumed(this);
        getWindow().getDecorView().setLayoutDirection(LanguageManager.getLayoutDirection());
        getModel2().onResume();
        logState("onResume()");
        logAndToast("resume");
        super.onResume();
        ActivityDialogs.setCurrentActivity(this);
        boolean isThemeUpdated = false;
        if (isThemeable()) {
            boolean isToShowThemeDialog = themeResId != getThemeResId() || !Arrays.equals(themeAttrs, ThemeUtils.getThemeAttributes(this));
            if (isToShowThemeDialog && !(this instanceof NavMenuBlankActivity)) {
                AppConfigLogic.setupThemePreference(this);
                recreate();
                isThemeUpdated = true;
            }
        }
        if (!isThemeUpdated && lastPersistentFlag != ConfigStorage.instance.isPersistentFlagEnabled()) {
            recreate();
        }
        // A screen that may not show deactivates its subscription and is finished by force, the
        // same handling as in onCreate.
        if (isAllowedToShow()) {
            onResumeSetup();
            RootActivity.rememberActivity(this);
        } else {
            if (!canGoBack()) {
                logWarning("onResume: not allowed to show: " + this);
            }
            updateSubscriptionIfActive(false);
            UiUtil.finishActivityForced(this);
        }
        allowedToShowFlag = true;

        // Same default-change rule as in onCreate: a changed ConfigStorage default overrides the
        // screen's own privacy choice before the views and the broadcast are refreshed.
        if (privacyModeConfig != ConfigStorage.instance.isPrivacyModeDefault()) {
            privacyModeConfig = privacyMode = ConfigStorage.instance.isPrivacyModeDefault();
        }
        refreshPrivacyModeViews();
        PrivacyModeTextView.sendPrivacyBroadcast(this);
    }

    /**
     * True while the model reports the screen as paused or destroyed.
     */
    public boolean hasPendingState() {
        return getModel2().isPaused() || getModel2().isDestroyed();
    }

    @Override
    public void onUserLeaveHint() {
        logState("onUserLeaveHint()");
        super.onUserLeaveHint();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // The focus hooks run only while the state model reports the screen alive.
        super.onWindowFocusChanged(hasFocus);
        if (getModel2().isAlive()) {
            onWindowFocusGained(hasFocus);
        }
    }

    /** The window got or lost the focus; the same event as onFocusChanged, under its other name. */
    public void onWindowFocusGained(boolean hasFocus) {
        onFocusChanged(hasFocus);
    }

    public void onFocusChanged(boolean hasFocus) {
        if (shouldRefocus() && hasFocus) {
            scheduleFocusCheck();
        }
    }

    public boolean shouldRefocus() {
        return false;
    }

    /**
     * The check runs 500 ms later on a Handler bound to the current thread's looper. onFocusCheck
     * tests focus and running state again at that time, so if focus is lost in between, nothing is
     * shown.
     */
    public void scheduleFocusCheck() {
        new Handler().postDelayed(this::onFocusCheck, 500);
    }

    /**
     * Shows a pending CQE notice, if any, and then any dialogs that DialogDispatcher queued for
     * this screen.
     */
    public final void onFocusCheck() {
        if (hasWindowFocus() && getModel2().isRunning()) {
            final CqeNotice notice = CqeManager.getInstance().getPendingNotice();
            if (notice != null) {
                showAlertMessage(notice);
            }
            DialogDispatcher.showQueued(this);
        }
    }

    @Override
    public void showAlertMessage(DirectDebitAccount alertMessage) {
        if (canShowAlert(alertMessage)) {
            NotificationDisplay.showPopup(this, alertMessage);
        }
    }

    @Override
    public void showAlert(DirectDebitAccount message) {
        showAlertMessage(message);
    }

    @Override
    public void dismissAlertMessage(DirectDebitAccount alertMessage) {
        NotificationDisplay.hidePopup(this, alertMessage);
    }

    /**
     * Both hooks fire only when the window leaves picture-in-picture: a screen already stopped
     * gets onExitedPip, and one not stopped gets onEnteredPip.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        if (stopped && !isInPictureInPictureMode) {
            onExitedPip();
        } else if (!stopped && !isInPictureInPictureMode) {
            onEnteredPip();
        }
    }

    public void onEnteredPip() {
    }

    public void onExitedPip() {
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        ActivityLogic logic = getActivityLogic();
        if (logic != null) {
            logic.refreshState();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When shouldConsumeBackKey returns false, the event is reported as handled and super
        // never sees it, so the framework's back handling is skipped.
        if (!shouldConsumeBackKey(keyCode, this, this, getNavMenuController())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The delegate sees every key release before the framework does.
        if (delegate != null) {
            delegate.onKeyUp(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onAttachedToWindow() {
        logState("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onLowMemory() {
        logState("onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        logState("onTrimMemory(level=" + level + ") states=" + getModel2());
        super.onTrimMemory(level);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        logState("onAttachFragment() " + fragment);
        super.onAttachFragment(fragment);
    }

    @Override
    public void onStop() {
        // stopped is set before the platform tasks are told to stop.
        logState("onStop() saved=" + getModel2().isSavingInstanceState());
        stopped = true;
        platformReadyTasks.queueStop();
        super.onStop();
    }

    /**
     * The update runs only when ActivityCollapser.applyPendingCollapse returns true for this
     * screen.
     */
    public final void updateSubscriptionIfActive(boolean active) {
        if (isSubscriptionAllowed()) {
            updateSubscriptionState(active);
        }
    }

    /** The screen's subscription (its controller) is set and active. */
    public boolean hasActiveController() {
        BaseSubscription currentSubscription = getCurrentSubscription();
        return currentSubscription != null && currentSubscription.isActive();
    }

    public void updateSubscriptionState(boolean active) {
        BaseSubscription currentSubscription = getCurrentSubscription();
        if (currentSubscription != null) {
            currentSubscription.setActive(active);
        }
    }

    public void pauseSubscription() {
        BaseSubscription currentSubscription = getCurrentSubscription();
        if (currentSubscription != null) {
            currentSubscription.pause();
        }
    }

    /**
     * The subscription is found through this screen's key, so it may be one registered by an
     * earlier instance with the same key, or null.
     */
    public BaseSubscription getCurrentSubscription() {
        return findSubscription(getSubscriptionCallbacks());
    }

    public BaseSubscription findSubscription(BaseSubscription.SubscriptionKey key) {
        return SubscriptionMgr.getSubscription(key);
    }

    public boolean isSubscriptionAllowed() {
        return ActivityCollapser.getInstance().applyPendingCollapse(this);
    }

    /**
     * True while ActivityCollapser is collapsing screens; the not-allowed warnings in onCreate,
     * onResume and state saving are skipped then.
     */
    @Override
    public boolean canGoBack() {
        return ActivityCollapser.getInstance().isCollapsing();
    }

    public void onBackBlocked(final ActivityLogic delegate) {
        delegate.showAlert(this);
    }

    public boolean isThemeable() {
        return false;
    }

    /**
     * A lighter refresh than updateToolbarIcons: it refreshes the nav menu list and toolbar icons
     * only, with no visibility changes.
     */
    public final void refreshIcons() {
        refreshNavMenu(this);
        refreshToolbarIcons(this);
    }

    public final void refreshToolbarIcons() {
        refreshToolbarIcons(this);
    }

    @Override
    public void onRelogin() {
        getMessageHelper().showFeedback(getToolbarTitle());
    }

    public String getToolbarTitle() {
        return null;
    }

    /**
     * Created lazily. onDestroy clears the field, so a later call builds a new handler.
     */
    public FeedbackClickHandler getMessageHelper() {
        FeedbackClickHandler result = messageHelper;
        if (result == null) {
            result = createMessageHelper();
        }
        return messageHelper = result;
    }

    public FeedbackClickHandler createMessageHelper() {
        return new FeedbackClickHandler(this);
    }

    /** The handler that opens the feedback sheet of this activity. */
    public FeedbackClickHandler getFeedbackController() {
        return getMessageHelper();
    }

    /** The screen the feedback is about: the main fragment's name, else the handler's. */
    public String getFeedbackContext() {
        return getMessageHelper().getScreenName();
    }

    /**
     * The delegate type depends on AppType.impact(): EventTracker when it holds,
     * ActivityNavigationMenu otherwise.
     */
    public ActivityLogic createDelegate(ActivityLogic.Host handler) {
        return AppType.impact() ? new EventTracker(handler) : new ActivityNavigationMenu(handler);
    }

    public RoRwSwitchLogic createSwitchLogic() {
        return new RoRwSwitchLogic(this);
    }

    public Boolean getDarkThemeOverride() {
        return null;
    }

    public Boolean getSystemDarkOverride() {
        return null;
    }

    public static NavigationHost getDefaultNavigationHost() {
        return null;
    }

    public static void initNavigationHost() {
        getDefaultNavigationHost();
    }

    public ActivityLogic.Host createDelegateCallbacks() {
        return new DelegateHostAdapter();
    }

    public static ActivityLogic delegateOf(BaseActivity activity) {
        return activity.delegate;
    }

    /** The logic that runs this screen's menu, alerts and subscription state. */
    public ActivityLogic getState() {
        return getActivityLogic();
    }

    @Override
    public ActivityLogic getActivityLogic() {
        return delegate;
    }

    /**
     * The screen's privacyMode, or the ConfigStorage default while privacyMode is null.
     */
    @Override
    public boolean isEmpty2() {
        return CommonUtils.valueOrDefaultBoolean(privacyMode, ConfigStorage.instance.isPrivacyModeDefault());
    }

    @Override
    public void setBusy(boolean busy) {
        privacyMode = busy;
    }

    /**
     * The privacy mode of the screen under the names some screens use (see isEmpty2 and setBusy).
     */
    public boolean isPrivacyModeEnabled() {
        return isEmpty2();
    }

    public boolean isPrivacyModeActive() {
        return isEmpty2();
    }

    @Override
    public boolean isPrivacyModeOn() {
        return isEmpty2();
    }

    public void setPrivacyModeEnabled(boolean enabled) {
        setBusy(enabled);
    }

    /** The menu that leaving this screen goes through. */
    public BaseNavMenu navigationTarget() {
        return getNavMenuController();
    }

    public BaseNavMenu getNavMenuController() {
        return delegate != null ? delegate.getNavMenu() : null;
    }

    public BaseNavMenu getNavMenuHost() {
        return getNavMenuController();
    }

    /**
     * False when ConfigStorage has no instance yet.
     */
    @Override
    public boolean isBusy() {
        final ConfigStorage storage = ConfigStorage.instance;
        return storage != null && storage.isTransitionInProgress();
    }

    /** The messages of this screen that the app host shows (AppHost.showMessage). */
    public ActivityMessages getDialogs() {
        return new ActivityMessages(this);
    }

    @Override
    public void showError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public boolean isOpenInRoot() {
        return openInRoot;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Throws while switchLogic is null, which is the case before the normal path of onCreate and
     * on every finishing path.
     */
    @Override
    public RoRwSwitchLogic getSwitchLogic() {
        RoRwSwitchLogic result = switchLogic;
        if (result == null) {
            throw new IllegalStateException("RoRw switch logic was not initialized");
        }
        return result;
    }

    /**
     * The switch logic under the name some screens ask for it.
     */
    public RoRwSwitchLogic getRorwSwitch() {
        return getSwitchLogic();
    }

    /** What opens the screens this one navigates to: the switch logic. */
    public RoRwSwitchLogic getNavigationHost() {
        return getSwitchLogic();
    }

    public ContractSelectedParcelable getContractDetails() {
        return contractDetails;
    }

    @Override
    public BaseSubscription getSubscription4() {
        return getSubscriptions();
    }

    /** The screen's subscription under the name some screens give it; none by default. */
    public BaseSubscription getSubscriptions() {
        return BaseSubscription.PLACEHOLDER;
    }

    /**
     * Example: a screen class Foo started with counter 42 in its intent gets the key (Foo's full
     * class name, 42). Started without the extra, it gets a key of the class name alone, shared by
     * every such instance. The key uses the class name, not getSubscriptionName.
     */
    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        if (subscriptionKey == null) {
            final int code = getIntent().getIntExtra("atws.intent.counter", -1);
            final String className = getClass().getName();
            subscriptionKey = code == -1 ? new BaseSubscription.SubscriptionKey(className) : new BaseSubscription.SubscriptionKey(className, code);
        }
        return subscriptionKey;
    }

    /** The key of this screen's subscription, for the subscriptions the screen creates. */
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return getSubscriptionCallbacks();
    }

    public View findContentView(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public TwsPlatform getStatusInfo() {
        // Without a delegate, the platform comes from TwsPlatform.requireInstance.
        return delegate != null ? delegate.getPlatform() : TwsPlatform.requireInstance();
    }

    public void refreshDelegate() {
        if (delegate != null) {
            delegate.refresh();
        }
    }

    public void showSmsToLorvaViaSheet(Runnable callback) {
        SMSToLorvaViaBottomSheet.factory.show(getSupportFragmentManager(), callback);
    }

    public void logState(String msg) {
        msg = "ActivityState:(" + this + ")." + msg;
        // Before TwsApp is initialized, the line goes to the platform log under the aTws tag.
        if (TwsApp.isInitialized()) {
            logWithFlag(msg, true);
        } else {
            Log.i("aTws", msg);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public ViewGroup getSnackbarContainer() {
        return findViewById(android.R.id.content);
    }

    @Override
    public void showDialogWithCallback(String text, String details, Pair pair, Runnable runnable, int timeout) {
        // Nothing is shown without a content container. Example: text Saved and details Done give
        // Saved, a new line and Done, and the span from index 5 to the end shrinks the second line
        // to 90 percent; empty details give an empty span. The pair's first is the action label
        // and its second a BiConsumer of snackbar and view. The runnable runs on every dismissal,
        // whatever the cause.
        final ViewGroup container = getSnackbarContainer();
        if (container != null) {
            final String text2 = text + (StringUtils.isNotEmpty(details) ? "\n" + details : "");
            final SpannableString spannableString = new SpannableString(text2);
            spannableString.setSpan(new RelativeSizeSpan(0.9f), text.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            final Snackbar snackbar = Snackbar.make(container, spannableString, timeout);
            if (pair != null) {
                snackbar.setAction((CharSequence) pair.first, view -> onSnackbarActionClick(pair, snackbar, view));
            }
            if (runnable != null) {
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        runnable.run();
                    }
                });
            }
            snackbar.show();
        }
    }

    /** Shows the text in a snackbar, the details under it and the action (as in showDialogWithCallback) on it. */
    public void showMessage(String text, String details, Pair action) {
        showDialogWithCallback(text, details, action, null, Snackbar.LENGTH_LONG);
    }

    /**
     * The cast is unchecked, so the pair's second must accept a Snackbar and a View.
     */
    public static void onSnackbarActionClick(Pair action, Snackbar snackbar, View view) {
        ((BiConsumer) action.second).accept(snackbar, view);
    }

    public final void onViewOrderAction(Snackbar storedSnackbar, View view) {
        openTransactionHistory();
    }

    public void openTransactionHistory() {
        Intent intent = new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS)
                .setMode(TransactionHistoryMode.ORDER_MANAGEMENT).setShowHeader(false).setShowFilter(false).build(this);
        // setFlags replaces any flags the builder set, leaving only CLEAR_TOP; a screen started
        // this way also drops its related subscriptions in onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void showOrderSubmitted(String arg) {
        showOrderSubmittedSnackbar(arg);
    }

    /**
     * Passes the title and argument to showNotification with a VIEW action whose handler,
     * onViewOrderAction, opens transaction history.
     */
    public final void showOrderSubmittedSnackbar(String arg) {
        showNotification(AndroidResources.getString(R.string.ORDER_SUBMITTED), arg, new Pair<>(AndroidResources.getString(
                R.string.VIEW), (BiConsumer<Snackbar, View>) this::onViewOrderAction));
    }

    /**
     * Null when no value was stored for the key since the last setTheme.
     */
    @Override
    public Integer mapPosition(int key) {
        return themeAttributes.get(key);
    }

    @Override
    public void setPositionPair(int key, int value) {
        themeAttributes.put(key, value);
    }

    /**
     * True only when a counter handler exists and tryShowFyi succeeds for this screen, so calling
     * it can itself show the FYI screen.
     */
    public boolean isEmbeddedAppLoaded() {
        final FyiCounterHandler fyiCounterHandler = AppFacade.current().getServices().getPlatformServices().getFyiCounterHandler();
        return fyiCounterHandler != null && fyiCounterHandler.tryShowFyi(this);
    }

    @Override
    public void setMessageHandler(BulletinsMessageHandler messageHandler) {
        updateIconsVisibilityOnUi(this);
    }

    /**
     * The message first passes through AppPlatformInfo.logMemory; the toast appears only when
     * AppPlatformInfo.initialized is set.
     */
    public void logAndToast(String msg) {
        msg = AppPlatformInfo.logMemory(msg);
        if (AppPlatformInfo.initialized) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isMaxWidthDisabled() {
        return false;
    }

    public boolean supportsMaxWidth() {
        return !isMaxWidthDisabled();
    }

    /**
     * True only on a large tablet when the screen has not disabled max width. inflateRootLayout
     * and attachContent choose their max-width variants from it.
     */
    public final boolean isMaxWidth() {
        return !isMaxWidthDisabled() && BaseUIUtil.isLargeTablet(this);
    }

    public final void onPrivacyToggleClick(final View v) {
        togglePrivacyMode();
    }

    /**
     * Flips the current mode, sets every toolbar toggle and every registered extra toggle to
     * match, stores the new mode in privacyMode through setBusy, and tells other views through the
     * privacy broadcast. Example: mode false with two toolbars leaves both toggles checked and
     * privacyMode true.
     */
    public void togglePrivacyMode() {
        boolean checked = !isEmpty2();
        List<CheckableImageView> toggles = getPrivacyToggleViews();
        for (CheckableImageView imageView : toggles) {
            imageView.setChecked(checked);
        }
        for (CheckableImageView imageView : privacyToggleViews) {
            imageView.setChecked(checked);
        }
        setBusy(checked);
        PrivacyModeTextView.sendPrivacyBroadcast(this);
    }

    public List<CheckableImageView> getPrivacyToggleViews() {
        final List<CheckableImageView> list = new ArrayList<>();
        for (TwsToolbar twsToolbar : toolbars) {
            if (twsToolbar != null) {
                final CheckableImageView privacyModeToggleView = twsToolbar.getPrivacyModeToggleView();
                if (privacyModeToggleView != null) {
                    list.add(privacyModeToggleView);
                }
            }
        }
        return list;
    }

    public void refreshPrivacyModeViews() {
        updatePrivacyViews(true);
    }

    public void updatePrivacyViews(boolean updatePrivacyState) {
        List<CheckableImageView> toggles = getPrivacyToggleViews();
        for (CheckableImageView toggle : toggles) {
            updatePrivacyView(updatePrivacyState, toggle);
        }
    }

    public void setupPrivacyModeIcon(boolean updatePrivacyState, CheckableImageView toggle) {
        updatePrivacyView(updatePrivacyState, toggle);
    }

    /**
     * Registers a toggle that no toolbar owns, whatever its visibility. The toggle is shown,
     * checked to the current mode and wired to the toggle click only when the ConfigStorage
     * privacy default is on and updatePrivacyState is true; otherwise it is hidden.
     */
    public void updatePrivacyView(boolean updatePrivacyState, CheckableImageView toggle) {
        final List<CheckableImageView> privacyToggleViews = getPrivacyToggleViews();
        if (!privacyToggleViews.contains(toggle) && !this.privacyToggleViews.contains(toggle)) {
            this.privacyToggleViews.add(toggle);
        }
        if (ConfigStorage.instance.isPrivacyModeDefault() && updatePrivacyState) {
            toggle.setChecked(isEmpty2());
            toggle.setOnClickListener(this::onPrivacyToggleClick);
            toggle.setVisibility(View.VISIBLE);
        } else {
            toggle.setVisibility(View.GONE);
        }
    }

    /**
     * 0xf0 masks the adjust bits of the soft input mode, and 16 equals SOFT_INPUT_ADJUST_RESIZE.
     * Example: stateHidden plus adjustResize is 0x12, which masks to 0x10, so the result is true
     * and applyWindowInsets then pads for the keyboard. A failed manifest lookup counts as false.
     */
    public boolean hasAdjustResizeMode() {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);

            // compare the adjust part of the soft input mode only
            return (activityInfo.softInputMode & 0xf0) == 16;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The flags overload of registerReceiver is used from TIRAMISU on. Older versions use the
     * plain call, and exported is ignored there.
     */
    public void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * All added fragments are removed in one transaction. commit throws if state was already
     * saved, because it does not allow state loss.
     */
    public void removeAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded()) {
                    logDebug(" removing fragment: " + fragment);
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public Logger getLog() {
        return getLogger();
    }

    public Logger logger() {
        return getLogger();
    }

    /**
     * The name of the screen in its logs and its subscription key. Screens give it under this name
     * or under one of the older names below; the first one a screen overrides is used, and a screen
     * that overrides none is named after its class. It runs while the activity is being constructed
     * (see logger), so an override must not read the screen's own fields.
     */
    @Override
    public String getSubscriptionName() {
        return loggerName();
    }

    public String loggerName() {
        return getLogTag();
    }

    public String getLogTag() {
        return getLogName();
    }

    public String getLogName() {
        return getScreenName();
    }

    public String getScreenName() {
        return getActivityName();
    }

    public String getActivityName() {
        return subscriptionName();
    }

    public String subscriptionName() {
        return getLoggerName();
    }

    public String getLoggerName() {
        return getName();
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * The prefix is the screen name plus the identity hash in hex, such as Foo@1b2c3d, so two
     * instances of one screen log apart.
     */
    public final Logger logger = new PrefixedLogger2(getSubscriptionName() + "@" + Integer.toHexString(System.identityHashCode(this)));
    /**
     * The state model returned by getModel2. Lifecycle methods report to it, and isAlive,
     * isRunning, isPaused and isSavingInstanceState are read from it.
     */
    public final ActivityStateMask activityState = new ActivityStateMask(this);

    @Override
    public ActivityStateMask getModel2() {
        return activityState;
    }

    public TelemetryAppComponent getTelemetryComponent() {
        return TelemetryAppComponent.Empty;
    }

    /**
     * Example: LINEAR_LAYOUT, not max width and AppType.impact() false keep tws_root, while the
     * same container with impact gives tws_root_impact. COORDINATOR_LAYOUT and IMPACT pick their
     * max-width variant when isMaxWidth holds. An unknown type is logged and handled like
     * LINEAR_LAYOUT.
     */
    public final View inflateRootLayout() {
        final boolean impact = AppType.impact();
        int layoutId = R.layout.tws_root;
        switch (containerType) {
            case COORDINATOR_LAYOUT:
                layoutId = isMaxWidth() ? R.layout.tws_root_max_width_coordinatorlayout : R.layout.tws_root_coordinatorlayout;
                break;
            case IMPACT:
                layoutId = isMaxWidth() ? R.layout.impact_root_layout_max_width : R.layout.impact_root_layout;
                break;
            case LINEAR_LAYOUT:
                if (isMaxWidth()) {
                    layoutId = R.layout.tws_root_max_width;
                } else {
                    if (impact) {
                        layoutId = R.layout.tws_root_impact;
                    }
                }
                break;
            default:
                logError("Unknown root container type (" + containerType + ") is in use. Using LinearLayout for fallback.");
                if (isMaxWidth()) {
                    layoutId = R.layout.tws_root_max_width;
                } else {
                    if (impact) {
                        layoutId = R.layout.tws_root_impact;
                    }
                }
                break;
        }

        return getLayoutInflater().inflate(layoutId, null);
    }

    public boolean shouldSkipDecorView() {
        return false;
    }

    /**
     * Decides whether wrapWithDelegate lets the delegate attach its nav menu around the content.
     */
    public boolean isSplitLayoutEnabled() {
        return AppType.impact() || ConfigStorage.instance.isPersistentFlagEnabled();
    }

    /**
     * Autofill is turned off for the whole decor view unless the screen opts out through
     * shouldSkipDecorView.
     */
    public final void applyDecorFlags() {
        if (!shouldSkipDecorView()) {
            BaseUIUtil.disableAutofill(getWindow().getDecorView());
        }
    }

    public void applyDecorFlag() {
        VisibilityTextView.setTargetVisibility(getWindow().getDecorView(), this instanceof ConfigMenuSupport && ((ConfigMenuSupport) this).shouldShowMenu());
    }

    public void setContentViewDrawer(View view) {
        super.setContentView(wrapWithDelegate(view));
    }

    /**
     * The view is returned unwrapped while the delegate is still null, for example when content is
     * set in onPreCreate.
     */
    public View wrapWithDelegate(View contentView) {
        return isSplitLayoutEnabled() && delegate != null ? delegate.attachNavMenu(contentView, this) : contentView;
    }

    /**
     * contentView keeps the view from before nav menu wrapping, so getRootView2 and the insets
     * listener work on the screen's own root.
     */
    @Override
    public void setContentView(int layoutResID) {
        requestWindowFeatures();
        contentView = inflateContent(layoutResID);
        setContentViewDrawer(contentView);
    }

    /**
     * With a header, the subclass layout goes into the root layout's stub. With supportsTooltips,
     * the result is wrapped once more for tooltip display.
     */
    public final View inflateContent(int layoutResID) {
        View view;
        if (hasHeader()) {
            view = inflateRootLayout();
            initializeHeader(view, useRootLayout);
            inflateContentStub(layoutResID, view);
        } else {
            view = getLayoutInflater().inflate(layoutResID, null);
        }
        if (supportsTooltips()) {
            view = BaseUIUtil.wrapInAnimatedLayout(this, view);
        }
        return view;
    }

    /**
     * Must come before super.setContentView, because window features can be requested only before
     * content is added; both setContentView variants call it first.
     */
    public final void requestWindowFeatures() {
        if (!layoutDisabled) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        requestWindowFeatures();
        contentView = attachContent(view, params);
        setContentViewDrawer(contentView);
    }

    /**
     * The view takes the stub's place: with max width it goes into the root's R.id.content child,
     * otherwise into the root itself. Missing params are taken from the stub, so the view gets the
     * stub's layout. With AppType.impact(), the stub's parent is removed instead of the stub.
     */
    public final View attachContent(View view, ViewGroup.LayoutParams params) {
        if (hasHeader()) {
            final View rootView = inflateRootLayout();
            initializeHeader(rootView, useRootLayout);
            final ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.contentViewStub);
            final boolean maxWidth = isMaxWidth();
            final ViewGroup contentView = (ViewGroup) (maxWidth ? rootView.findViewById(R.id.content) : rootView);
            if (params == null) {
                params = viewStub.getLayoutParams();
            }
            if (AppType.impact()) {
                contentView.removeView((View) viewStub.getParent());
            } else {
                contentView.removeView(viewStub);
            }
            if (params != null) {
                contentView.addView(view, params);
            } else {
                contentView.addView(view);
            }
            view = rootView;
        }
        if (supportsTooltips()) {
            view = BaseUIUtil.wrapInAnimatedLayout(this, view);
        }
        return view;
    }

    /**
     * Records system, IME and navigation bar insets in ScreenMetrics, pads the content and lets
     * the nav menu adjust. Returning CONSUMED stops the insets from being passed on to child
     * views.
     */
    public final WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        final Insets systemInsetTypes = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        final Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        ScreenMetrics.setInsets(systemInsetTypes, imeInsets, insets.getInsets(WindowInsetsCompat.Type.navigationBars()));
        applyWindowInsets(v, systemInsetTypes, imeInsets, hasAdjustResizeMode());
        BaseNavMenu navMenuController = getNavMenuController();
        if (navMenuController != null) {
            navMenuController.applyInsets(systemInsetTypes);
        }
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Cleared by onConfigurationChanged and set once the header has taken the current top inset.
     */
    public boolean insetsApplied;

    /**
     * Top inset already added to the header's height, so a new pass adds only the difference.
     */
    private int appliedTopInset;

    public void applyWindowInsets(View v, Insets systemInsets, Insets imeInsets, boolean adjustResizeMode) {
        Insets insets;
        // In adjust-resize mode each side takes the larger of the system and IME insets, so the
        // bottom padding covers the keyboard: a navigation bar of 48 and a keyboard of 300 give
        // 300.
        if (adjustResizeMode) {
            insets = Insets.max(systemInsets, imeInsets);
        } else {
            insets = systemInsets;
        }
        boolean emptyToolbars = getToolbars().isEmpty();
        if (emptyToolbars || this.headerView == null) { // in case when no headers were injected apply simple padding
            ScreenMetrics.setPaddingAndLayout(v, insets.left, insets.top, insets.right, insets.bottom);
        } else {
            ScreenMetrics.setPaddingAndLayout(v, insets.left, 0, insets.right, insets.bottom);
            // The header is adjusted to the top inset only once per configuration.
            // onConfigurationChanged clears insetsApplied, so the next inset pass adds only the
            // difference from the top inset applied before.
            if (!insetsApplied) {
                // Example: a first pass with top 24 and applied 0 gives delta 24, so the header
                // grows by 24 and is padded by 24. After a rotation to top 0, the delta is -24 and
                // the height returns. The collapsing branch expects both the source and target
                // toolbars at indexes 0 and 1.
                final int delta = insets.top - appliedTopInset;
                if (hasCollapsingHeader) {
                    headerView.setMinimumHeight(headerView.getMinimumHeight() + delta);
                    TwsToolbar toolbar0 = getToolbars().get(0);
                    toolbar0.setToolbarHeight(toolbar0.getToolbarHeight() + delta);
                    toolbar0.setPadding(0, insets.top, 0, 0);
                    TwsToolbar toolbar1 = getToolbars().get(1);
                    ViewGroup.LayoutParams params = toolbar1.getLayoutParams();
                    params.height += delta;
                    toolbar1.setLayoutParams(params);
                    toolbar1.setPadding(0, insets.top, 0, 0);
                } else {
                    ViewGroup.LayoutParams params = headerView.getLayoutParams();
                    params.height += delta;
                    headerView.setLayoutParams(params);
                    headerView.setPadding(0, insets.top, 0, 0);
                }
                appliedTopInset = insets.top;
                insetsApplied = true;
            }
        }
        // The paper trading dialog's holder gets the full insets as padding, only outside
        // AppType.impact() and only when ScreenMetrics.applyDialogInsets is set.
        if (!AppType.impact() && paperTradingDialog != null && ScreenMetrics.applyDialogInsets) {
            View holder = paperTradingDialog.requireViewById(R.id.main_paper_trading_constraintlayout);
            ScreenMetrics.setPaddingAndLayout(holder, insets.left, insets.top, insets.right, insets.bottom);
        }
    }

    /**
     * The position cache is cleared before the new theme and the overlays are applied after it.
     * When the system theme setting is off, a dark or light accent overlay chosen by the current
     * theme is added too.
     */
    @Override
    public void setTheme(int resId) {
        themeAttributes.clear();
        super.setTheme(resId);
        ThemeUtils.applyThemeOverlays(this);
        if (!ConfigStorage.instance.isSystemThemeEnabled()) {
            getTheme().applyStyle(
                    ThemeUtils.isDarkTheme(this) ? R.style.ThemeOverlay_IBKR_Turquoise_Dark : R.style.ThemeOverlay_IBKR_Turquoise_Light,
                    true);
        }
    }

    /**
     * A null title leaves the toolbars untouched. onCreate sets the manifest label before any
     * toolbar exists, so only later calls reach them.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (title != null) {
            for (TwsToolbar toolbar : toolbars) {
                if (toolbar != null) {
                    toolbar.setTitleText(title.toString());
                }
            }
        }
    }

    public int getThemeResId() {
        return ThemeUtils.getCurrentTheme(this);
    }

    public Drawable setWindowBackground(int resId) {
        return setWindowBackground(resId, false);
    }

    /**
     * Decodes the image scaled for the screen and crops it to the screen's aspect ratio, for
     * example 1080 by 2400 gives 0.45. The decoded bitmap is recycled when cropping produced a new
     * one. The filter colour is laid over the image only in a light theme.
     */
    public Drawable setWindowBackground(int resId, boolean applyFilter) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Bitmap bitmap = BaseUIUtil.decodeScaledBitmap(getResources(), resId, metrics.widthPixels, metrics.heightPixels);
        Bitmap cropped = BaseUIUtil.cropToAspectRatio(bitmap, (double) metrics.widthPixels / metrics.heightPixels);
        if (bitmap != cropped) {
            bitmap.recycle();
        }
        Drawable drawable = new BitmapDrawable(getResources(), cropped);
        if (applyFilter && !ThemeUtils.isDarkTheme(this)) {
            drawable.setColorFilter(AndroidResources.getColor(R.color.lorvavia_white_bg_filter), PorterDuff.Mode.SRC_OVER);
        }
        getWindow().setBackgroundDrawable(drawable);
        return drawable;
    }

    /**
     * Tracks which tooltip types may show and which are retained. runDestroyLogic forgets them and
     * a configuration change dismisses them.
     */
    public final TooltipManager tooltipManager = new TooltipManager();

    public void showTooltip(final Tooltip tooltip, final View anchor) {
        if (!supportsTooltips()) {
            logError("Tooltips are not supported by screen");
            return;
        }

        if (tooltip == null || anchor == null) {
            return;
        }
        // An anchor not yet laid out gets a one-shot layout listener that shows the tooltip on the
        // main looper 500 ms after the next layout; requestLayout makes that layout happen.
        if (anchor.isLaidOut()) {
            showTooltipNow(tooltip, anchor);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    handler.postDelayed(() -> showTooltipLater(tooltip, anchor), 500);
                    anchor.removeOnLayoutChangeListener(this);
                }

                public final void showTooltipLater(Tooltip tooltip, View view) {
                    BaseActivity.showTooltipFromHandler(BaseActivity.this, tooltip, view);
                }
            });
            anchor.requestLayout();
        }
    }

    public static void showTooltipFromHandler(BaseActivity baseActivity, Tooltip tooltip, View view) {
        baseActivity.showTooltipNow(tooltip, view);
    }

    /**
     * A type the manager refuses is skipped. The cast relies on the content root being a
     * FrameLayout.
     */
    public final void showTooltipNow(Tooltip tooltip, View anchor) {
        final TooltipType type = tooltip.getType();
        if (!tooltipManager.canShow(type)) {
            return;
        }

        Tooltip.show(((FrameLayout) getRootView2()), tooltip, anchor);
        tooltipManager.addIfRetained(type, tooltip);
    }

    public boolean hasLayoutListener() {
        return false;
    }

    @Override
    public void setPageConfig(PageConfig pageConfig) {
        // Only the RATING_WIZARD tag has an effect: the rating sheet is shown with the config's
        // sheet tag.
        if (StringUtils.isEqual(pageConfig.getTag(), "RATING_WIZARD")) {
            RatingBottomSheet.showRatingSheet(getSupportFragmentManager(), pageConfig.getSheetTag());
        }
    }

    public boolean tryShowSmsSheet(Runnable callback) {
        return SMSToLorvaViaBottomSheet.factory.tryShow(getSupportFragmentManager(), callback);
    }

    public static void startLoginOptions(Activity activity) {
        if (!(activity instanceof LoginOptionsActivity)) {
            activity.startActivity(new Intent(activity, LoginOptionsActivity.class));
        }
    }

    /**
     * Example: the fourth live instance of one component makes merge return 4, which is logged
     * and, with the flag on, triggers System.gc. The decrement stops at zero and ignores a
     * component that has no entry.
     */
    public final void updateInstanceCount(boolean plus) {
        final ComponentName key = getComponentName();
        if (plus) {
            final Integer maps = instanceCounts.merge(key, 1, Integer::sum);

            if (maps > 3) {
                logDebug(key + " has " + maps + " instances");
                if (instanceCounterEnabled.isOnOrDefault(ConfigStorage.instance.isGcEnabledOnLimit())) {
                    System.gc();
                }
            }
        } else {
            instanceCounts.computeIfPresent(key, (k, v) -> v > 0 ? v - 1 : v);
        }
    }

    /**
     * Null for a component never created in this process.
     */
    public Integer getInstanceCount() {
        final ComponentName key = getComponentName();
        return instanceCounts.get(key);
    }

    /**
     * Returns true for every key other than back, meaning the caller passes the event on. For
     * back, it returns false when state was already saved or when NavMenuHandler.handleBack
     * handled the key, and onKeyDown then consumes the event.
     */
    public static boolean shouldConsumeBackKey(int keyCode, StateProvider stateProvider, Activity activity, BaseNavMenu navMenuController) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (stateProvider.getModel2().isSavingInstanceState()) {
                logError("KEYCODE_BACK for '" + stateProvider.getClass().getName() + "' was ignored since 'saveInstanceState' was already processed.");
                result = false;
            } else {
                result = !NavMenuHandler.handleBack(keyCode, activity, navMenuController);
            }
        }
        return result;
    }

    public enum ContainerType {
        LINEAR_LAYOUT,
        COORDINATOR_LAYOUT,
        IMPACT;
    }

    public void disableHeader() {
        this.layoutDisabled = true;
    }

    /**
     * isDeviceAllowed must hold. Outside AppType.impact(), the result is also false for a config
     * menu activity whose decor view contains the visibility target.
     */
    @Override
    public boolean isFeedbackAllowed() {
        final boolean alertsAllowed = !AppType.impact() && ActivityDialogs.isConfigMenuActivity(this) && VisibilityTextView.findTargetView(getWindow().getDecorView()) != null;
        return isDeviceAllowed() && !alertsAllowed;
    }

    /**
     * Returns the negation of the stored privacy flag, or of the ConfigStorage default when there
     * is no user storage yet. Example: a stored flag of false gives true, and applySecureWindow
     * then sets FLAG_SECURE.
     */
    public boolean isPersistedPrivacy() {
        UserPersistentStorage userStorage = UserPersistentStorage.getInstance();
        return !(userStorage == null ? ConfigStorage.instance.isPrivacyPersistedDefault() : userStorage.getPrivacyFlag());
    }

    public void setPrivacyModeConfig(boolean privacyModeConfig) {
        this.privacyModeConfig = privacyModeConfig;
    }

    public void setContainerType(final ContainerType containerType) {
        this.containerType = containerType;
    }

    public TwsCollapsingLayout getCollapsingLayout() {
        return collapsingLayout;
    }

    /**
     * Adapts this screen to ActivityLogic.Host: allowsDialogs follows isThemeable and
     * isSubscriptionVisible follows isBackAllowed2.
     */
    public class DelegateHostAdapter implements ActivityLogic.Host {
        @Override
        public boolean allowsDialogs() {
            return BaseActivity.this.isThemeable();
        }

        @Override
        public BaseActivity getBaseActivity() {
            return BaseActivity.this;
        }

        @Override
        public boolean isTransparent() {
            return BaseActivity.this.isTransparent();
        }

        @Override
        public boolean isSubscriptionVisible() {
            return BaseActivity.this.isBackAllowed2();
        }

        @Override
        public BaseSubscription getSubscription4() {
            return BaseActivity.this.getSubscription4();
        }

        @Override
        public Activity getActivity() {
            return BaseActivity.this;
        }
    }

    public void onFabLaunched(final int id) {
        // implemented in subclasses
    }

    /**
     * The assignment inside the condition records the result whether or not the flag is added, and
     * onResume compares it later. This class only ever adds FLAG_SECURE, so a change is carried
     * out through recreate. From TIRAMISU on, the recents screenshot follows the same setting.
     */
    public final void applySecureWindow() {
        if (secureFlagSet = isPersistedPrivacy()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(!secureFlagSet);
        }
    }

    public void onFinishHook() {
    }

    public abstract static class NavigationHost {}

    public boolean isBackAllowed2() {
        return isBackAllowed();
    }

    /**
     * The same question under the name some screens override.
     */
    public boolean isBackAllowed() {
        return true;
    }

    public boolean shouldShowSurvey() {
        return true;
    }

    /**
     * Closes picture-in-picture only for a screen started from the video task, as marked by its
     * intent extra.
     */
    public void handleVideoTaskExit() {
        if (getIntent().getBooleanExtra("atws.activity.video.extra_started_from_video_task", false)) {
            PipUtils.closePip();
        }
    }

    public void onOrderConfirmed() {
    }

    /**
     * Routes a collapse result through onActivityResult, so the same order-submitted handling and
     * hooks apply.
     */
    public void deliverResult(ActivityCollapser.CollapseResult result) {
        onActivityResult(result.getRequestCode(), result.getResultCode(), result.getIntent());
    }

    /**
     * Final: subclasses override onActivityResultGuarded instead. An OK order-submitted result
     * shows the snackbar with the intent's order_submit_extra, and an OK RESTART result calls
     * onOrderConfirmed; then the hook runs, and super runs last.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handlingActivityResult) {
            logWarning("invalid onActivityResult() call - children of BaseActivity should override onActivityResultGuarded() only");
            return;
        }
        handlingActivityResult = true;
        logState("onActivityResult()");
        if (requestCode == ActivityRequestCodes.ORDER_SUBMITTED && resultCode == RESULT_OK) {
            showOrderSubmittedSnackbar(data.getStringExtra("order_submit_extra"));
        } else if (requestCode == ActivityRequestCodes.RESTART && resultCode == RESULT_OK) {
            onOrderConfirmed();
        }
        onActivityResultGuarded2(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        handlingActivityResult = false;
    }

    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        onActivityResultGuarded(requestCode, resultCode, data);
    }

    /**
     * The result hook under the name some screens override.
     */
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onRefreshRequested2() {
        // When the delegate does not show a session dialog, onBackBlocked lets the delegate show
        // its alert. Without a delegate, nothing happens.
        if (delegate != null && !delegate.showSessionDialog(this)) {
            onBackBlocked(delegate);
        }
    }

    /**
     * The returned handler yields getModel2() on each call.
     */
    public atws.shared.activity.base.ActivityStateHandler getActivityStateHandler() {
        return this::getModel2;
    }
}
