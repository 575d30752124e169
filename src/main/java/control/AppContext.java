/*
 * A single shared instance gathers what happens during one login for telemetry: the times of named
 * steps, the connection and device facts, and the errors. onLoginStarted clears the step times,
 * errors and ready times, so it has to run first for each login. A later step call replaces the
 * time stored under that name, while markReady keeps only the first time a part became ready. The
 * maps and the error list are concurrent collections and the other fields are volatile, so
 * connection and UI threads can write them without a lock.
 */
package control;

import app.logging.LogEntry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.CommonUtils2;

/**
 * What happened during the current login, for the login telemetry: the times of its steps, the
 * socket it used, errors, and the device facts that change how the user logs in.
 */
public class AppContext {

    public static final AppContext instance = new AppContext();

    public final Map<String, Long> stepTimes = new ConcurrentHashMap<>();
    public final List<LogEntry> errors = new CopyOnWriteArrayList<>();
    public final Map<String, Long> readyTimes = new ConcurrentHashMap<>();
    public final Map<String, Long> dataUpdates = new ConcurrentHashMap<>();
    public volatile String loginName;
    public volatile String socketHost;
    public volatile int socketPort;
    public volatile String networkState;
    public volatile String clientId;
    public volatile String telemetryUrl;
    public volatile boolean dozeMode;
    public volatile boolean fingerprintAuthenticated;
    public volatile boolean pinNumeric;
    public volatile boolean accessibilityEnabled;
    public volatile long newTokenMask;
    public volatile long oldTokenMask;

    public static AppContext getInstance() {
        return instance;
    }

    public static AppContext instance() {
        return instance;
    }

    /** Records when parts of the session (e.g. "portfolio") got their first data. */
    public static AppContext getSubscriptionManager() {
        return instance;
    }

    /**
     * Sends a web-app telemetry event ({"a": action, "c": component}) under the tag as its path.
     */
    public void logEvent(org.json.JSONObject event, String tag) {
        // The tag goes first and the event second, the reverse of this method's parameter order.
        Control.getInstance().telemetry.sendWebAppEvent(tag, event);
    }

    public void markReady(String part) {
        // putIfAbsent keeps the first time, so a second markReady for "portfolio" a few
        // milliseconds later leaves the earlier value in place.
        readyTimes.putIfAbsent(part, System.currentTimeMillis());
    }

    public final void step(String name) {
        // put replaces any earlier time under the same name, so a repeated step keeps only its
        // latest time.
        stepTimes.put(name, System.currentTimeMillis());
    }

    public void onLoginStarted() {
        // Clearing before the first step keeps the times and errors of an earlier login out of
        // this login's report.
        stepTimes.clear();
        errors.clear();
        readyTimes.clear();
        step("loginStarted");
    }

    public void onSocketConnecting(String host, int port, String networkState, String clientId, String telemetryUrl, boolean dozeMode) {
        this.socketHost = host;
        this.socketPort = port;
        this.networkState = networkState;
        this.clientId = clientId;
        this.telemetryUrl = telemetryUrl;
        this.dozeMode = dozeMode;
        step("socketConnecting");
    }

    public void onSocketConnected() {
        step("socketConnected");
    }

    public void beginLogin() {
        step("loginSent");
    }

    public void prepareSession() {
        step("sessionStarted");
    }

    public void setLoginName(String name) {
        loginName = name;
    }

    public void onAuthenticationCompleted() {
        step("authenticated");
    }

    public void finishLogin() {
        step("loginFinished");
    }

    public void onBiometricPromptShown() {
        step("biometricShown");
    }

    public void onBiometricPromptDone() {
        step("biometricDone");
    }

    public void setFingerprintAuthenticated(boolean value) {
        fingerprintAuthenticated = value;
    }

    public void setPinNumeric(boolean value) {
        pinNumeric = value;
    }

    public void setAccessibilityEnabled(boolean value) {
        accessibilityEnabled = value;
    }

    public void setTokenMasks(long newMask, long oldMask) {
        newTokenMask = newMask;
        oldTokenMask = oldMask;
    }

    public void clearTokenMasks() {
        newTokenMask = 0;
        oldTokenMask = 0;
    }

    public void notifyError(LogEntry error) {
        // A null error is ignored: it is neither stored nor logged.
        if (error != null) {
            errors.add(error);
            CommonUtils2.logWarning("login error: " + error);
        }
    }

    public void reportError(LogEntry error) {
        notifyError(error);
    }

    public void clearErrors() {
        errors.clear();
    }

    public void notifyDataUpdated(String part) {
        // Unlike markReady, each call replaces the part's time, so the map holds the latest update
        // for each part.
        dataUpdates.put(part, System.currentTimeMillis());
    }
}
