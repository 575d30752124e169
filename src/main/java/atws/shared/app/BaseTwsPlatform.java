package atws.shared.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.preference.PreferenceManager;

import app.attrs.SubscriptionMgr;
import app.webapp.handler.DefaultAppHandler;

import atws.app.TwsApp;

import atws.shared.log.AppLogManager;

import java.util.concurrent.CountDownLatch;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.LogThreadManager;

/**
 * Shared part of the platform: the main-thread runner every screen posts to, the upgrade state of
 * this start, the context that created the platform and the foreground/background tracking that
 * the activities report through onResume/onPause.
 */
public abstract class BaseTwsPlatform {

    /** Who created the platform: the application start path or the push service. */
    public enum PlatformContext {
        TwsApp,
        RaltaRaService
    }

    /** How this start relates to the build stored by the previous start. */
    public enum UpgradeState {
        NEW_USER("new_user"),
        UPGRADE("upgrade"),
        NORMAL("normal");

        private final String m_codeName;

        UpgradeState(String codeName) {
            m_codeName = codeName;
        }

        public String codeName() {
            return m_codeName;
        }

        public static boolean isNewUser() {
            return getUpgradeState() == NEW_USER;
        }

        public static boolean isUpgradeOrNewUser() {
            UpgradeState state = getUpgradeState();
            return state == NEW_USER || state == UPGRADE;
        }
    }

    private static final Handler s_mainHandler = new Handler(Looper.getMainLooper());
    private static volatile BaseTwsPlatform s_instance;
    private static volatile UpgradeState s_upgradeState;

    private final SubscriptionMgr m_handler = new SubscriptionMgr();
    /** Shows the FYI that waits for the screen; the default one shows none. */
    private final FyiCounterHandler m_fyiCounterHandler = new DefaultAppHandler();
    private volatile PlatformContext m_platformContext;
    private volatile boolean m_started;
    private int m_resumedCount;
    private final AutoLogoutMgr m_autoLogoutMgr = new AutoLogoutMgr();

    protected BaseTwsPlatform(PlatformContext ctx) {
        m_platformContext = ctx;
        s_instance = this;
    }

    public static BaseTwsPlatform getInstance() {
        return s_instance;
    }

    public static UpgradeState getUpgradeState() {
        return s_upgradeState;
    }

    public static void setUpgradeState(UpgradeState upgradeState) {
        s_upgradeState = upgradeState;
    }

    /** Runs the task later on the main thread, never inline. */
    public static void post(Runnable runnable) {
        s_mainHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        s_mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        s_mainHandler.removeCallbacks(runnable);
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task on the main thread: inline when already there, else posted. */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /** Runs the task on the main thread and returns once it has run. */
    public static void runOnUiThreadSync(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        post(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            CommonUtils2.logErrorWithCause("runOnUiThreadSync interrupted", e);
        }
    }

    /** True when no screen of the app is in the foreground (or no platform runs yet). */
    public static boolean isInBackgroundMode() {
        BaseTwsPlatform platform = s_instance;
        return platform == null || platform.getResumedCount() == 0;
    }

    /**
     * Back from the launcher leaves the app: the platform is torn down and the process ends, so
     * the next start begins clean.
     */
    public static void handleBackPress() {
        BaseTwsPlatform platform = s_instance;
        if (platform != null) {
            platform.destroyApp(true, true, false);
        } else {
            exitVm();
        }
    }

    /**
     * True when the running build is the given build or a newer one. Builds are compared by their
     * numeric groups, e.g. "830.a-928" reads as 830, 928.
     */
    public static boolean checkVersion(String build) {
        ConfigHolder holder = ConfigHolder.getInstance();
        String current = holder != null ? holder.getBuildId() : null;
        return current != null && compareBuilds(current, build) >= 0;
    }

    private static int compareBuilds(String build1, String build2) {
        String[] parts1 = build1.split("\\D+");
        String[] parts2 = build2.split("\\D+");
        int n1 = 0;
        int n2 = 0;
        while (true) {
            while (n1 < parts1.length && parts1[n1].isEmpty()) n1++;
            while (n2 < parts2.length && parts2[n2].isEmpty()) n2++;
            if (n1 >= parts1.length || n2 >= parts2.length) {
                return Boolean.compare(n1 < parts1.length, n2 < parts2.length);
            }
            int cmp = Long.compare(Long.parseLong(parts1[n1]), Long.parseLong(parts2[n2]));
            if (cmp != 0) {
                return cmp;
            }
            n1++;
            n2++;
        }
    }

    /**
     * Writes the settings edited on the option screens to disk now (the preference screens store
     * them asynchronously), so that a restart right after leaving the screen keeps them.
     */
    public static void saveSettings() {
        Context context = TwsApp.getInstance();
        if (context != null && !PreferenceManager.getDefaultSharedPreferences(context).edit().commit()) {
            CommonUtils2.logError("BaseTwsPlatform.saveSettings: settings were not written");
        }
    }

    /** Ends the process. */
    public static void exitVm() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public PlatformContext getPlatformContext() {
        return m_platformContext;
    }

    /** The application start path takes over a platform that another context created. */
    public void applyPlatformContext(PlatformContext ctx) {
        if (m_platformContext != ctx) {
            CommonUtils2.logWithFlag("Platform context changed " + m_platformContext + " -> " + ctx, true);
            m_platformContext = ctx;
        }
    }

    public boolean isStarted() {
        return m_started;
    }

    public SubscriptionMgr getHandler() {
        return m_handler;
    }

    public FyiCounterHandler getFyiCounterHandler() {
        return m_fyiCounterHandler;
    }

    private synchronized int getResumedCount() {
        return m_resumedCount;
    }

    /** The background timers: the connection drop and the auto-logout. */
    public AutoLogoutMgr getAutoLogoutMgr() {
        return m_autoLogoutMgr;
    }

    /** An activity of the app left the foreground; the last one sends the app to the background. */
    public void onPause() {
        boolean background;
        synchronized (this) {
            background = m_resumedCount == 1;
            if (m_resumedCount > 0) {
                m_resumedCount--;
            }
        }
        if (background) {
            m_autoLogoutMgr.onPause();
        }
    }

    /** An activity of the app came to the foreground; the first one brings the app back. */
    public void onResume() {
        boolean foreground;
        synchronized (this) {
            foreground = m_resumedCount++ == 0;
        }
        if (foreground) {
            m_autoLogoutMgr.onResume();
        }
    }

    /**
     * Shared services: the log system (again after a teardown stopped it) and the started flag
     * that token handling waits for.
     */
    public void initServices() {
        if (LogThreadManager.getInstance() == null) {
            AppLogManager.init();
        }
        // the digests the authentication code hashes with (CipherProvider: SHA-1, CryptoProvider: MD5)
        crypto2.Sha1Digester.register();
        crypto2.Md5Digester.register();
        m_started = true;
    }

    /** Clears the state a previous run of the platform may have left in this process. */
    public void initAppState() {
        AutoLogoutMgr.setState(AutoLogoutMgr.STATE.NONE);
        AutoLogoutMgr.consumeRestartFlag();
        AutoLogoutMgr.logoutIntentSent = false;
    }

    public void destroyApp(boolean unconditional) {
        destroyApp(unconditional, false, true);
    }

    /**
     * The user leaves the app from its start screen: like a back press on the launcher, the
     * platform is torn down and the process ends, so the next start begins clean.
     */
    public void setExiting(boolean exiting) {
        if (exiting) {
            destroyApp(true, true, false);
        }
    }

    /** The application context the platform runs in. */
    public Context getContext() {
        return TwsApp.getInstance().getApplicationContext();
    }

    public abstract void destroyApp(boolean unconditional, boolean killVM, boolean sendClientLogout);

    public abstract boolean isPlatformReady();
}
