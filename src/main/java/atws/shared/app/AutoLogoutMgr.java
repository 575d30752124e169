/*
 * Runs the app's background timers. When the app is paused with a live session, it schedules a
 * connection drop for a saved, authenticated session, or else a full auto-logout timer. On resume
 * it restores a dropped connection, or pings after a long stop. State sits in static volatile
 * fields shared with AutoLogoutTimerTask and AutoLogoutTokenCallback: dropConnection moves state
 * to DROP_CONNECTION, the timer task moves it to WAITING_FOR_TOKEN_CONFIRMATION or OTHER_LOGOUT,
 * and resetAndRestore returns it to NONE. Scheduling, tick and stop handling come from OrderFlags.
 */
package atws.shared.app;

import heartbeat.HeartbeatRequest;
import login.LoginSettings;
import app.nav.AppFacade;
import app.tst.access.StTokenAccessor;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentStorage;
import control.Control;
import utils.PrefixedLogger2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.connection.connect.Connection;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoLogoutMgr extends OrderFlags {
    public static final PrefixedLogger2 log = new PrefixedLogger2("Autologout: ");
    /**
     * Set by onPause and cleared by onResume; the background-connection checks do nothing unless
     * it is set.
     */
    public static volatile boolean paused;
    public static volatile STATE state = STATE.NONE;
    /**
     * Set when a dropped connection is being restored, so that consumeRestartFlag reports it once;
     * getAndSet reads and clears it in one atomic step.
     */
    public static final AtomicBoolean restartPending = new AtomicBoolean(false);
    /**
     * Checked and then set by launchLoginScreenWithStartIntent to suppress repeat launches;
     * cleared by resetLogoutState.
     */
    public static volatile boolean logoutIntentSent = false;
    public static Integer logoutMinutesOverride = null;  // autologout minutes override
    public static Integer dropSecondsOverride = null; // connection drop seconds override

    /**
     * One-shot flag. While it is set, getConnectionDropMillis raises the delay to at least five
     * minutes, and scheduleConnectionDrop clears it after reading the delay.
     */
    public static boolean extendedTimeout;
    /**
     * Filled from LoginSettings by onLoginSettings; used only when dropSecondsOverride is null.
     */
    public int defaultDropSeconds;

    public static void enableExtendedTimeout() {
        extendedTimeout = true;
    }

    public static boolean isConnectionDropped() {
        return state == STATE.DROP_CONNECTION;
    }

    public static boolean hasActiveSession() {
        return getAppController() != null && getAppController().isSessionActive();
    }

    public static void disconnectAndReset() {
        resetLoginFlags();
        getAppController().getConnection().pause();
    }

    /**
     * Sends a RESTORE heartbeat only while the connection is down.
     */
    public static void requestRestore() {
        if (!getAppController().getConnection().isConnected()) {
            getSessionManager().send(HeartbeatRequest.create(null, "RESTORE", 0));
        }
    }

    public static boolean isOtherLogout() {
        return state == STATE.OTHER_LOGOUT;
    }

    public static boolean consumeRestartFlag() {
        return restartPending.getAndSet(false);
    }

    public static void launchLoginScreen(Context context) {
        launchLoginScreenWithStartIntent(context, null);
    }

    public static void launchLoginScreenWithStartIntent(Context context, Intent startIntent) {
        if (!logoutIntentSent) {
            logoutIntentSent = true;
            Intent intent = createLaunchIntent(false);
            if (startIntent != null) {
                intent.putExtra("atws.activity.login.startIntent", startIntent);
            }
            context.startActivity(intent);
        }
    }

    public static void setState(STATE state) {
        AutoLogoutMgr.state = state;
    }

    public static PersistentStorage getPersistentSettings() {
        return AppFacade.getPersistentStore();
    }

    public static void resetLoginFlags() {
        BaseClient.getInstance().getSsoTokens().setActive(false);
    }

    public static PrefixedLogger2 getLog() {
        return log;
    }

    public static AtomicBoolean getRestartFlag() {
        return restartPending;
    }

    public static STATE getState() {
        return state;
    }

    public static void updateState(STATE state2) {
        state = state2;
    }

    public static boolean canAllowRoDowngrade(BaseClient sM) {
        return evaluateRoDowngrade(sM);
    }

    public static boolean canAllowTstOnLogout(BaseClient sM) {
        return evaluateTstOnLogout(sM);
    }

    /**
     * True only for an authenticated read-write session whose persistent settings both allow and
     * enable read-only downgrade.
     */
    public static boolean evaluateRoDowngrade(BaseClient sM) {
        return sM.isAuthenticated() && !sM.isReadOnly() && getPersistentSettings().isReadOnlyDowngradeAllowed()
                && getPersistentSettings().getReadOnlySettings().isEnabled();
    }

    public static boolean evaluateTstOnLogout(BaseClient sM) {
        return sM.isAuthenticated() && sM.getTstSettings().isEnabled();
    }

    public static Application getApplication() {
        return AppFacade.getPlatformAccess().getApplication();
    }

    /**
     * An override given in minutes takes precedence over the token lifetime.
     */
    public static int getAutoLogoutMinutes() {
        if (logoutMinutesOverride != null) {
            return logoutMinutesOverride;
        } else {
            return StTokenAccessor.tokenLifetimeMinutes;
        }
    }

    /**
     * The logout has sent the user back to the login screen and the session is going away.
     */
    public static boolean isLoggingOut() {
        return logoutIntentSent;
    }

    public static void resetLogoutState() {
        state = STATE.NONE;
        logoutIntentSent = false;
    }

    /**
     * The delay is read before extendedTimeout is cleared, so the extended minimum applies to this
     * one schedule only. With postpone, the drop runs from the timer and a tick is posted after
     * the same delay. Without it, the connection drops at once, still passing the delay along as
     * elapsed time.
     */
    public final void scheduleConnectionDrop(boolean postpone, final String logMsg) {
        final long tempTimerMillis = getConnectionDropMillis();
        extendedTimeout = false;
        log.info("Connection drop timer set for " + (tempTimerMillis / 1000) + " sec", true);
        if (postpone) {
            schedule(tempTimerMillis, () -> dropConnectionAfterTimer(tempTimerMillis, logMsg));
            BaseTwsPlatform.postDelayed(this::onTick, tempTimerMillis);
            return;

        }
        dropConnection(tempTimerMillis, logMsg);
    }

    public static BaseClient getSessionManager() {
        return BaseClient.getInstance();
    }

    /**
     * Example: with no override and defaultDropSeconds 30 this gives 30000 ms; with
     * extendedTimeout it becomes max(300000, 30000) = 300000; with 0 seconds and no extension it
     * returns 4000.
     */
    public long getConnectionDropMillis() {
        long dropSeconds = dropSecondsOverride != null ? dropSecondsOverride : defaultDropSeconds;
        long dropMs = TimeUnit.SECONDS.toMillis(dropSeconds);
        if (extendedTimeout) {
            return Math.max(5 * 60 * 1000, dropMs);
        } else if (dropMs == 0) {
            return 4 * 1000; // default of 4 seconds when no drop delay is configured
        } else {
            return dropMs;
        }
    }

    public final void dropConnectionAfterTimer(long tempTimerMillis, String logMsg) {
        dropConnection(tempTimerMillis, logMsg);
    }

    /**
     * Returns early if the connection is already dropped or token confirmation is pending.
     * Otherwise it marks DROP_CONNECTION before clearing subscriptions. For read-write sessions it
     * starts the auto-logout timer with tempTimerMillis counted as already elapsed. It then pauses
     * the connection on the worker when one exists, or only resets login flags otherwise.
     */
    public final void dropConnection(long tempTimerMillis, final String logMsg) {
        if (isConnectionDropped()) {
            log.info("Connection is already dropped", true);
            return;
        }
        if (state == STATE.WAITING_FOR_TOKEN_CONFIRMATION) {
            log.info("Waiting for token confirmation, can't drop connection", true);
            return;
        }
        setState(STATE.DROP_CONNECTION);
        log.info(logMsg, true);
        AppFacade.getSubscriptionHost().clearSubscriptions();
        final BaseClient sM = getSessionManager();
        if (!sM.isReadOnly()) {
            log.info("Checking for autologout...", true);
            scheduleAutoLogout(sM, tempTimerMillis);
        }
        WorkerSubsystem _ws = WorkerSubsystem.getInstance();
        if (_ws != null) {
            _ws.post(AutoLogoutMgr::disconnectAndReset);
        } else {
            resetLoginFlags();
        }
        TwsKeepForegroundService.stopIfNeeded(AppFacade.getPlatformAccess().getApplication());
    }

    /**
     * Acts only while paused and not yet dropped: it calls onStop first, then drops without
     * postponing.
     */
    public final void onBackgroundConnectionDown() {
        if (!paused) {
            return;
        }
        if (!isConnectionDropped()) {
            onStop();
            scheduleConnectionDrop(false, "Connection down while being in background");
        }
    }

    /**
     * The drop delay is stored first because the onPause call below reads it through
     * getConnectionDropMillis.
     */
    public void onLoginSettings(LoginSettings loginSettings) {
        defaultDropSeconds = loginSettings.getConnectionDropSeconds();

        // A login that finishes while in the background starts the same timers as onPause, but
        // only if not stopped and no logout or drop is in progress.
        if (paused) {    // logged in while in paused state
            if (!isStopped()) {
                if (state == STATE.NONE) {
                    log.info("Logged in in paused state!", true);
                    onPause();
                }
            }

        }
    }

    /**
     * paused is set even when stopped. Timers start only for an active live session. For a saved,
     * authenticated session, the drop is postponed if still connected and immediate otherwise.
     * Any other case starts the full auto-logout timer.
     */
    public synchronized void onPause() {
        paused = true;
        if (isStopped()) {
            return;
        }

        final BaseClient sM = getSessionManager();

        if (hasActiveSession() && sM != null && Control.isLiveMode()) {
            Connection conn = getAppController().getConnection();
            if (conn != null && sM.isAuthenticated() && getAppController().getAuthStore().isSessionSaved()) {
                scheduleConnectionDrop(conn.isConnected(), "Connection dropped by timer");
            } else {
                // Zero elapsed time, so the full auto-logout period applies.
                scheduleAutoLogout(sM, 0);
            }
        }
    }

    /**
     * Returns false without posting when not paused; otherwise the connection-down check is posted
     * to run later through BaseTwsPlatform.
     */
    public boolean scheduleBackgroundCheck() {
        if (!paused) {
            return false;
        }
        BaseTwsPlatform.post(this::onBackgroundConnectionDown);
        return true;
    }

    public final void resetAndRestore() {
        setState(STATE.NONE);
        WorkerSubsystem.getInstance().post(AutoLogoutMgr::requestRestore);
    }

    @Override
    public void onResume() {
        // Captured before paused is cleared and before super.onResume runs, so it reflects the
        // stopped state from the background period.
        boolean wasPaused = isStopped();
        paused = false;
        long pauseTime = getPauseDuration();
        onTick();

        super.onResume();

        // A dropped connection is flagged for restart and handed to resetAndRestore; otherwise the
        // only action is the ping after a long stop.
        if (isConnectionDropped()) {
            restartPending.set(true);
            resetAndRestore();
        } else {
            if (wasPaused && pauseTime > 5000) { // away for more than 5 seconds: ping the connection
                Control.getInstance().trySendPingMessage();
            }
        }
    }

    @Override
    public void onTick() {
        super.onTick();
        log.info("Tick", true);
    }

    @Override
    public void onStop() {
        super.onStop();
        log.info("Stop", true);
    }

    /**
     * Token-authenticated sessions use the token lifetime, other authenticated sessions use
     * getAutoLogoutMinutes, and any other session gets no timer. Elapsed time is subtracted only
     * when it is smaller than the full period. Example: 30 minutes is 1800000 ms; with 240000 ms
     * elapsed the timer is 1560000 ms (1560 s), while with 2000000 ms elapsed it stays at 1800000.
     */
    public final void scheduleAutoLogout(BaseClient sM, long millsSinceConnectionDown) {
        AutoLogoutTimerTask timerTask = new AutoLogoutTimerTask(this, sM);
        if (sM.usesTstAuth() || sM.usesStAuth()) {
            long autologoutMillis = StTokenAccessor.tokenLifetimeMinutes * 60000L;
            if (autologoutMillis > millsSinceConnectionDown) {
                autologoutMillis -= millsSinceConnectionDown;
            }
            log.info("Auto logout timer set for " + (autologoutMillis / 1000) + " sec", true);
            schedule(autologoutMillis, timerTask);
        } else if (sM.isAuthenticated()) {
            long autologoutMillis = getAutoLogoutMinutes() * 60000L;
            if (autologoutMillis > millsSinceConnectionDown) {
                autologoutMillis -= millsSinceConnectionDown;
            }
            log.info("Auto logout timer set for " + (autologoutMillis / 1000) + " sec", true);
            schedule(autologoutMillis, timerTask);
        }
    }

    public static void invokeResetAndRestore(AutoLogoutMgr autoLogoutMgr) {
        autoLogoutMgr.resetAndRestore();
    }

    public enum STATE {
        NONE,
        OTHER_LOGOUT,
        DROP_CONNECTION,
        WAITING_FOR_TOKEN_CONFIRMATION
    }

    /**
     * Redirects, or a configured preference, use the explicit login activity class; otherwise the
     * facade builds the login intent. NEW_TASK lets it start from a non-activity context, and
     * CLEAR_TOP removes activities above an existing login instance.
     */
    public static Intent createLaunchIntent(boolean isRedirectUrl) {
        Intent intent;
        if (isRedirectUrl || ConfigStorage.instance.useLoginActivityClass()) {
            intent = new Intent(getApplication(), AppFacade.getAlertIntents().getLoginActivityClass());
        } else {
            intent = AppFacade.getAlertIntents().createLoginIntent(getApplication());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        return intent;
    }

    public static Control getAppController() {
        return Control.getInstance();
    }
}
