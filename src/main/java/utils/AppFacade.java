/*
 * Static entry points that forward each call to one shared SessionApi held in the delegate field,
 * so callers reach the session layer without holding a reference to it. Every method reads
 * delegate at call time, so setDelegate, or a direct write to the public field, must happen before
 * any other call; while delegate is null each call throws a NullPointerException. The methods add
 * no logic of their own: each passes its arguments and return value straight through. Several
 * forward to a SessionApi method whose name differs from the facade method's, so the target call,
 * not the facade name, tells what happens.
 */
package utils;

import control.AppContext;
import control.LoginTelemetryCallback;

import java.util.Map;

import com.connection.auth2.EncryptedSecret;
import app.dialogs.DialogItem;
import fyi.FyiConfigurationFactory;
import links.LinkType;
import app.logging.Logger;
import app.login.UserCredentials;
import settings.SettingsStore;
import ssoserver.SsoCallback;

public abstract class AppFacade {
    public static boolean enabled;
    /**
     * Public and mutable, and no method caches it, so a replacement takes effect from the next
     * call on.
     */
    public static SessionApi delegate;

    /**
     * Calls delegate.start(); the delegate's clearSession is reached through close() instead.
     */
    public static void clearSession() {
        delegate.start();
    }

    public static boolean isSessionActive() {
        return delegate.isRunning();
    }

    public static void logEvent(LinkType type, String message) {
        delegate.handleEvent(type, message);
    }

    /** The telemetry server link found on login, handed on as the TELEMETRY link. */
    public static void logTelemetryLink(String link) {
        delegate.handleEvent(LinkType.TELEMETRY, link);
    }

    public static void showError(String message) {
        delegate.setLanguage(message);
    }

    /**
     * Plain assignment with no null check or locking; passing null makes every later facade call
     * throw until a non-null api is set.
     */
    public static void setDelegate(SessionApi api) {
        delegate = api;
    }

    public static void dispatch(DialogItem item) {
        delegate.setHandler(item);
    }

    public static void clearKey(String key) {
        delegate.setUserName(key);
    }

    public static boolean isConnected() {
        return delegate.isSecure();
    }

    public static String getHost() {
        return delegate.getServerUrl();
    }

    public static void refresh() {
        delegate.init();
    }

    public static String getVersion() {
        return delegate.getSessionId();
    }

    public static SettingsStore getSettings() {
        return delegate.getStore();
    }

    public static boolean isInitialized() {
        return delegate.isReady();
    }

    public static boolean isReady() {
        return delegate.isConnected();
    }

    public static boolean isRunning() {
        return delegate.isDebug();
    }

    public static String getLanguage() {
        return delegate.getUserName();
    }

    /**
     * The getter reaches getStateProvider and the setter below reaches setState, so the pair reads
     * and writes the delegate's state handler.
     */
    public static ValueHandler getSession() {
        return delegate.getStateProvider();
    }

    public static void setSession(ValueHandler handler) {
        delegate.setState(handler);
    }

    public static String getAccountId(EncryptedSecret secret) {
        return delegate.buildToken(secret);
    }

    public static EncryptedSecret lookupAccount(String id) {
        return delegate.getAuthenticator(id);
    }

    public static CharSequence sanitize(String text) {
        return delegate.getLocalizedText(text);
    }

    public static FyiConfigurationFactory getCache() {
        return delegate.getChannel();
    }

    public static void applyConfig(SsoCallback callback, boolean flag) {
        delegate.sendRequest(callback, flag);
    }

    /**
     * The runnable is handed to the delegate's addShutdownHook, not scheduled on any queue here.
     */
    public static void runLater(Runnable runnable) {
        delegate.addShutdownHook(runnable);
    }

    public static boolean isAuthorized() {
        return delegate.isEnabled();
    }

    public static boolean isBusy() {
        return delegate.isTrial();
    }

    public static boolean isRestricted() {
        return delegate.isLoggedIn();
    }

    public static boolean isAllowed(UserCredentials credentials) {
        return delegate.isAllowed(credentials);
    }

    public static boolean isStarted() {
        return delegate.isOffline();
    }

    public static String describe(UserCredentials credentials) {
        return delegate.getMessageText(credentials);
    }

    public static String translate(String text) {
        return delegate.translate(text);
    }

    /**
     * save() reaches delegate.close(), while close() at the end of the class reaches
     * delegate.clearSession().
     */
    public static void save() {
        delegate.close();
    }

    public static void sendRequest(String message, Logger logger) {
        delegate.logMessage(message, logger);
    }

    public static AppContext getConfig() {
        return delegate.getSettings();
    }

    public static LoginTelemetryCallback getUser() {
        return delegate.getConfig();
    }

    /**
     * The text is passed to decodeValue on the delegate, whatever the method name suggests.
     */
    public static String hash(String text) {
        return delegate.decodeValue(text);
    }

    public static boolean isLocked() {
        return delegate.isDemo();
    }

    /**
     * Both maps and the callback are handed on unchanged.
     */
    public static void login(String username, String publicKey, String secretKey, Map clientTimestamps, Map serverTimestamps, StringCallback callback) {
        delegate.login(username, publicKey, secretKey, clientTimestamps, serverTimestamps, callback);
    }

    public static void close() {
        delegate.clearSession();
    }
}
