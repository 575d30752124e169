/*
 * Runs the startup screen and then routes the user to login, the welcome flow or the main
 * activity. onCreateContent installs a StartupSubscription when none exists and shows the fragment
 * from createFragment; onResumeSetup reads that subscription's state and feeds it to
 * onSubscriptionState. State 1 schedules platform initialisation once, and state 2, pushed by the
 * subscription when loading ends, triggers routeByStartupMode. The static helpers build the
 * main-activity intent, add login or startup-mode extras and record in ConfigStorage that login
 * was shown.
 */
package startup;

import app.attrs.SubscriptionMgr;

import app.launch.LaunchIntents;

import app.nav.AppFacade;

import app.tst.access.AuthCode;
import app.tst.access.Region;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseActivity;
import atws.activity.base.TargetProvider;
import atws.activity.image.WelcomeActivity;
import atws.app.R;
import atws.impact.welcome.ImpactWelcomeActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;
import atws.util.RootActivity;

import com.connection.auth2.XYZSessionTokenType;

import control.AppType;

import java.util.concurrent.TimeUnit;

import utils.BuildFlavor;
import utils.CommonUtils2;
import utils.StartupHooks;

public abstract class StartupActivity2 extends BaseActivity implements TargetProvider {
    public static final long STARTUP_DELAY_MS = TimeUnit.SECONDS.toMillis(3);

    /**
     * Taken from SubscriptionMgr on each resume; null before the first one.
     */
    public StartupSubscription m_subscription;
    /**
     * Created on the first state-1 notice; its presence stops this instance from posting
     * platformInitTask again.
     */
    public Handler m_handler;
    /**
     * Set before super.onPreCreate in every instance and never reset here, so it reports that a
     * startup activity was created in this process.
     */
    public static boolean initialized;
    public static final Runnable platformInitTask = () -> initPlatform();

    public static boolean isIlFlavor() {
        return BuildFlavor.oneOf(BuildFlavor.IL, BuildFlavor.IL_GT, BuildFlavor.ALBILAD_GT);
    }

    /**
     * A null mode falls back to startLoginOrWelcome. Otherwise LOGIN_REQUIRED opens login,
     * NO_LOGIN_REQUIRED defers to startLoginOrWelcome when the mode handles in-app notifications
     * or else lets the mode proceed and finishes this activity, and the drop-to-welcome mode opens
     * the welcome flow.
     */
    public static void routeByStartupMode(Activity activity) {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        if (mode == null) {
            startLoginOrWelcome(activity);
            return;
        }

        switch (mode.loginMode()) {
            case LOGIN_REQUIRED:
                startLogin(activity, true);
                break;
            case NO_LOGIN_REQUIRED:
                if (mode.handlesInAppNotification()) {
                    startLoginOrWelcome(activity);
                } else {
                    mode.proceedInMode(activity);
                    activity.finish();
                }
                break;
            case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                startWelcomeActivity(activity);
                break;
        }
    }

    public static Intent createMainIntent(Activity activity) {
        Class mainActivity = AppFacade.getClassProvider().getMainActivityClass();
        final Intent intent = new Intent(activity, mainActivity);
        // CLEAR_TOP brings back an existing main activity instance and removes the activities
        // above it instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void startWelcomeActivity(Context context) {
        // Finishes the activity and asks the welcome screen to clear credentials.
        finishAndStartWelcome(context, true, true);
    }

    /**
     * Whether welcome is shown depends on the app type: impact builds check isLorvaViaEnabled,
     * others WelcomeActivity.isStartupComplete. When that is false only an error is logged, yet
     * the context is still finished if requested and it is an Activity.
     */
    public static void finishAndStartWelcome(Context context, boolean finishActivity, boolean clearCredentials) {
        boolean showWelcome = AppType.impact() ?
                ImpactWelcomeActivity.Companion.isLorvaViaEnabled() : WelcomeActivity.isStartupComplete();
        if (showWelcome) {
            if (AppType.impact()) {
                ImpactWelcomeActivity.startSignUp(context, false);
            } else {
                WelcomeActivity.start(context, clearCredentials);
            }
        } else {
            CommonUtils2.logError("finishAndStartWelcomeActivity(...) is called while shouldShowWelcome() is false. " +
                    "Technically it is possible, but it should not happen with current business logic.");
        }
        if (finishActivity && (context instanceof Activity)) {
            ((Activity) context).finish();
        }
    }

    /**
     * Welcome is chosen only while login has never been shown and the welcome condition holds;
     * launchWithIntent sets that login flag, so once login has launched later calls go straight to
     * login.
     */
    public static void startLoginOrWelcome(Activity activity) {
        boolean shouldShowWelcomeScreen = AppType.impact() ?
                ImpactWelcomeActivity.Companion.isLorvaViaEnabled() : WelcomeActivity.isStartupComplete();

        if (!ConfigStorage.instance.isLoginShown() && shouldShowWelcomeScreen) {
            startWelcomeActivity(activity);
        } else {
            startLogin(activity, true);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onPreCreate(Bundle savedInstanceState) {
        // Set before the base onPreCreate so code run from it already sees isInitialized as true.
        initialized = true;
        super.onPreCreate(savedInstanceState);
    }

    private static void initPlatform() {
        AppFacade.initPlatform(BaseTwsPlatform.PlatformContext.TwsApp);
    }

    @Override
    public boolean shouldAutoStartup() {
        return false;
    }

    public abstract Fragment createFragment();

    @Override
    public void onCreateContent(Bundle state) {
        disableHeader();
        // A subscription left by an earlier instance is reused; otherwise a new one starts
        // loading, which begins its delay timer and platform-ready wait.
        if (getCurrentSubscription() == null) {
            SubscriptionMgr.setSubscription(new StartupSubscription(getSubscriptionCallbacks()));
        }
        setContentView(R.layout.single_fragment);

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (state == null) {
            Fragment defaultFragment = createFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_holder, defaultFragment)
                    .commit();
        }

        StartupHooks.onStartupScreenCreated();

        Window window = getWindow();
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public void onResumeSetup() {
        // Read before super.onResumeSetup, then the current state is replayed so an activity
        // resumed after loading finished still routes.
        m_subscription = (StartupSubscription) getCurrentSubscription();
        super.onResumeSetup();
        if (m_subscription != null) {
            onSubscriptionState(m_subscription.getState2());
        }
    }

    /**
     * DH REST auth takes its own path that sends an auth code; otherwise the plain main intent is
     * launched.
     */
    public static void startLogin(Activity activity, boolean finishThis) {
        if (AppStartupParamsMgr.isDhRestAuth()) {
            startDhRestLogin(activity, finishThis);
        } else {
            launchWithIntent(activity, finishThis, createMainIntent(activity));
        }
    }

    /**
     * Passes the user name, token and token-type flag as extras; launchWithIntent then sets the
     * auto-login flag to true unless a startup mode is active.
     */
    public static void startAutoLogin(Activity activity, boolean finishThis, String username, String token, long tokenTypeFlag) {
        Intent intent = createMainIntent(activity);
        intent.putExtra("atws.paid.auto.login.credentials", username);
        intent.putExtra("atws.paid.auto.login.token", token);
        intent.putExtra("atws.paid.auto.login.token.type.flag", tokenTypeFlag);
        launchWithIntent(activity, finishThis, intent);
    }

    /**
     * With a startup mode, the mode name and extras are attached and this activity always
     * finishes, whatever finishThis says. Without one, the form.login.ro extra is set true and
     * auto-login is turned on unless the caller already put that key, as startDhRestLogin does
     * with false. Either way the login-shown flag is saved, which steers startLoginOrWelcome to
     * login afterwards.
     */
    public static void launchWithIntent(Activity activity, boolean finishThis, Intent intent) {
        final AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        if (mode != null) {
            intent.putExtra("atws.startup-mode.name", mode.name());
            LaunchIntents.addStartupModeExtras(mode, intent);
            activity.startActivity(intent);
            activity.finish();
        } else {
            intent.putExtra("atws.form.login.ro", true);
            // keep an auto-login flag already set by the caller
            if (intent.getExtras() == null || !intent.getExtras().containsKey("atws.paid.auto.login")) {
                intent.putExtra("atws.paid.auto.login", true);
            }
            LaunchIntents.addActivityExtras(activity, intent);
            activity.startActivity(intent);
            if (finishThis) {
                activity.finish();
            }
        }
        ConfigStorage.instance.setLoginShown(true);
    }

    public static void startDhRestLogin(Activity activity, boolean finishThis) {
        Intent intent = createMainIntent(activity);
        AuthCode authCode = AppStartupParamsMgr.getInstance().getDhAuthCode();
        // A known region is saved as the partner region; an unknown one is replaced by the default
        // region's code in a new AuthCode, and no partner region is stored.
        Region region = Region.findRegion(authCode);
        if (!region.isNone()) {
            ConfigStorage.instance.setPartnerRegion(region.getRegionCode());
        } else {
            String fallback = Region.getDefault().getRegionCode();
            CommonUtils2.logError(String.format("startLoginWithDhRestAuth unknown region=%s, fallback=%s", authCode.getRegion(), fallback));
            authCode = new AuthCode(authCode.getCode(), fallback);
        }
        intent.putExtra("atws.paid.auto.login.dh.auth_code", authCode);
        intent.putExtra("atws.paid.auto.login.token.type.flag", XYZSessionTokenType.ZENITH_KEY.xyzMaskId());
        intent.putExtra("atws.paid.auto.login", false);
        // Clears the stored DH auth before launching, so the code is used by this one login only.
        AppStartupParamsMgr.clearDhAuth();
        launchWithIntent(activity, finishThis, intent);
    }

    @Override
    public Boolean getDarkThemeOverride() {
        return true;
    }

    @Override
    public Boolean getSystemDarkOverride() {
        return true;
    }

    @Override
    public RootActivity getTarget() {
        return RootActivity.none;
    }

    @Override
    public BaseSubscription getSubscription4() {
        // Falls back to the empty subscription before the first resume.
        return (m_subscription == null) ? BaseSubscription.EMPTY_SUBSCRIPTION : m_subscription;
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return SubscriptionMgr.startupSubscription;
    }

    // 1: platform loading, 2: platform ready
    public void onSubscriptionState(int state) {
        // State 1 posts platformInitTask 50 ms later on this thread's looper, once per activity
        // instance; state 2 re-adds the startup subscription key and routes away. Other values are
        // ignored.
        switch (state) {
            case 1:
                if (m_handler == null) {
                    m_handler = new Handler();
                    m_handler.postDelayed(platformInitTask, 50L);
                }
                break;
            case 2:
                SubscriptionMgr.addSubscription(getSubscriptionCallbacks());
                routeByStartupMode(this);
        }
    }

    /**
     * Finishes first, then marks the status info as exiting.
     */
    public final void exitApp() {
        finish();
        getStatusInfo().setExiting(true);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while loading; only once the platform is ready does it exit the app,
        // and the base handler is never called.
        if (m_subscription != null && m_subscription.getState2() == 2) {
            exitApp();
        }
    }
}
