/*
 * Contract for the login session. It covers connection, readiness and login state queries, and
 * start, init, reset and close lifecycle calls. It also covers credential and token handling,
 * localization and translation helpers, and access to the settings, store, state provider and
 * configuration objects. Callers work only against these methods, so any implementation must
 * supply every one of them.
 */
package utils;

import com.connection.auth2.EncryptedSecret;
import control.AppContext;
import control.LoginTelemetryCallback;
import app.dialogs.DialogItem;
import fyi.FyiConfigurationFactory;
import links.LinkType;
import app.logging.Logger;
import app.login.UserCredentials;
import ssoserver.SsoCallback;
import store.SessionStore;

import java.util.Map;

public interface SessionApi {

    void setHandler(DialogItem dialogItem);

    String getMessageText(UserCredentials userCredentials);

    void reset();

    boolean isReady();

    boolean isConnected();

    String getSessionId();

    void addShutdownHook(Runnable runnable);

    String getUserName();

    AppContext getSettings();

    ValueHandler getStateProvider();

    boolean isLoggedIn();

    boolean isAllowed(UserCredentials userCredentials);

    EncryptedSecret getAuthenticator(String value);

    void init();

    void logMessage(String message, Logger logger);

    String decodeValue(String value);

    void close();

    void setState(ValueHandler valueHandler);

    void sendRequest(SsoCallback ssoCallback, boolean flag);

    void handleEvent(LinkType linkType, String value);

    String getServerUrl();

    boolean isDemo();

    CharSequence getLocalizedText(String key);

    void setUserName(String userName);

    String translate(String text);

    void start();

    /**
     * Ends the session and forgets its state.
     */
    void clearSession();

    boolean isRunning();

    /**
     * Returns nothing, so the outcome of the login reaches the caller only through the
     * StringCallback.
     */
    void login(String name, String value, String extra, Map params, Map extraParams, StringCallback callback);

    /**
     * Turns an EncryptedSecret into a string token.
     */
    String buildToken(EncryptedSecret encryptedSecret);

    SessionStore getStore();

    void setLanguage(String language);

    boolean isTrial();

    boolean isOffline();

    boolean isSecure();

    boolean isEnabled();

    boolean isDebug();

    LoginTelemetryCallback getConfig();

    FyiConfigurationFactory getChannel();
}
