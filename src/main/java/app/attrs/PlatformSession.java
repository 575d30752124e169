package app.attrs;

import android.app.Activity;
import android.text.BidiFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.buildinfo.AppBuildConfig;
import app.dialogs.DialogItem;
import app.logging.CredentialCipher;
import app.logging.Logger;
import app.login.UserCredentials;
import app.nav.AppFacade;
import atws.activity.completelogin.CompleteLoginCQEMessagesActivity;
import atws.app.TwsApp;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedSecret;
import com.connection.auth2.EncryptionType;
import control.AppContext;
import control.Control;
import control.LinksCache;
import control.LoginTelemetryCallback;
import control.Telemetry;
import fyi.FyiConfigurationFactory;
import links.LinkInfo;
import links.LinkType;
import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.RestWebAppSsoParamsMgr.ISsoParametersListener;
import ssoserver.RestWebAppSsoParamsMgr.ParamsHolder;
import ssoserver.RestWebAppSsoParamsMgr.SSOTypeForWebApps;
import ssoserver.SsoCallback;
import store.SessionStore;
import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.DialogDispatcher;
import utils.SessionApi;
import utils.SimulationFlag;
import utils.StringCallback;
import utils.ValueHandler;

/**
 * The app's side of utils.AppFacade: each call joined to the platform, storage, connection and
 * SSO classes. Set as the facade's delegate when the application starts.
 */
public class PlatformSession implements SessionApi {

    /** Debug switch: the login's auth parameters are forced to single step. */
    public static final SimulationFlag forceAuthParams = new SimulationFlag("Force auth parameters");

    /** Sorts a list of rows in place with the comparator. */
    private static final ValueHandler LIST_SORTER = (list, comparator) -> ((List) list).sort(comparator::compare);

    private volatile ValueHandler m_stateProvider = LIST_SORTER;

    // ---------------------------------------------------------------- build

    private static boolean isNightlyBuild() {
        return "nightly".equalsIgnoreCase(AppBuildConfig.getBuildChannel());
    }

    @Override
    public boolean isRunning() {
        return isNightlyBuild();
    }

    @Override
    public boolean isReady() {
        return isNightlyBuild();
    }

    @Override
    public boolean isSecure() {
        return forceAuthParams.isOnAfterInit();
    }

    @Override
    public boolean isOffline() {
        return AppBuildConfig.isOfflineMode();
    }

    @Override
    public boolean isDemo() {
        return AppBuildConfig.isDemoMode();
    }

    @Override
    public boolean isEnabled() {
        return ConfigHolder.getInstance().isDevBuild();
    }

    @Override
    public boolean isTrial() {
        return Control.isPaperMode();
    }

    @Override
    public boolean isDebug() {
        return Control.getInstance().isLoggedIn();
    }

    @Override
    public boolean isConnected() {
        return Control.getInstance().isConnectedFlag();
    }

    @Override
    public boolean isLoggedIn() {
        return Control.getInstance().isLoggedIn();
    }

    @Override
    public String getServerUrl() {
        ConfigStorage storage = ConfigStorage.instance;
        return storage != null ? storage.getSimulatedGooglePushProtocol() : null;
    }

    // ---------------------------------------------------------------- credentials

    /** The password kept encrypted with the installation's key; null stays null. */
    @Override
    public EncryptedSecret getAuthenticator(String value) {
        return value == null ? null : new EncryptedSecret(EncryptionType.FALLBACK,
                CredentialCipher.toText(CredentialCipher.encrypt(value, Control.getInstance().getRandomBytes())));
    }

    /** The password that getAuthenticator encrypted. */
    @Override
    public String buildToken(EncryptedSecret encryptedSecret) {
        return encryptedSecret == null ? null
                : CredentialCipher.decrypt(CredentialCipher.toBytes(encryptedSecret.getSecret()), Control.getInstance().getRandomBytes());
    }

    @Override
    public boolean isAllowed(UserCredentials userCredentials) {
        return !UserCredentials.isRestricted(userCredentials);
    }

    @Override
    public String getMessageText(UserCredentials userCredentials) {
        return String.valueOf(userCredentials);
    }

    // ---------------------------------------------------------------- text

    /** Prices are shown left to right also in right-to-left languages. */
    @Override
    public CharSequence getLocalizedText(String key) {
        return BidiFormatter.getInstance().unicodeWrap(key, android.text.TextDirectionHeuristics.LTR);
    }

    /** Typed or pasted text without the direction marks that getLocalizedText adds. */
    @Override
    public String decodeValue(String value) {
        return value.replaceAll("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]", "").trim();
    }

    /** Text for the log: link queries (which may carry tokens) are hidden unless debug logging is on. */
    @Override
    public String translate(String text) {
        return AuthenticationHandler.isDebugLogging() ? text : text.replaceAll("\\?[^,\\s}\\]]*", "?...");
    }

    /**
     * The login messages that wait for the user (app.http2.CqeManager's sendLoginMessage): their page
     * opens on the top screen.
     */
    @Override
    public void logMessage(String message, Logger logger) {
        logger.info("login messages " + message);
        Activity top = AppFacade.getTopActivity();
        CompleteLoginCQEMessagesActivity.start(top != null ? top : TwsApp.getInstance(), message);
    }

    @Override
    public void setLanguage(String language) {
        CommonUtils2.logWarning(language);
    }

    // ---------------------------------------------------------------- links and SSO

    /** A link found on login: the telemetry server is stored, the others are cached by type. */
    @Override
    public void handleEvent(LinkType linkType, String value) {
        if (linkType == LinkType.TELEMETRY) {
            ConfigStorage.instance.setRestTelemetryUrl(value);
            AppContext.instance.telemetryUrl = value;
            return;
        }
        List<LinkInfo> links = new ArrayList<>();
        links.add(new LinkInfo(linkType.key(), linkType.key(), value, null));
        LinksCache.getInstance().cache().put(linkType.key(), links);
    }

    /**
     * The web app SSO user id and token, handed to the callback's onParam; an error goes to
     * onLink. With renew the kept parameters are dropped and a new SSO request is made.
     */
    @Override
    public void sendRequest(final SsoCallback ssoCallback, boolean renew) {
        ISsoParametersListener listener = new ISsoParametersListener() {
            @Override
            public void onSsoParams(ParamsHolder params) {
                RestWebAppSsoParamsMgr.removeListener(SSOTypeForWebApps.REUTERS2, this);
                ssoCallback.onParam(params.getUserId(), params.getToken());
            }

            @Override
            public void onSsoError(String error, ErrorCode errorCode) {
                RestWebAppSsoParamsMgr.removeListener(SSOTypeForWebApps.REUTERS2, this);
                ssoCallback.onLink(error);
            }
        };
        if (renew) {
            RestWebAppSsoParamsMgr.reauthorize(TwsApp.getInstance(), SSOTypeForWebApps.REUTERS2, listener, true);
        } else {
            RestWebAppSsoParamsMgr.requestParams(TwsApp.getInstance(), SSOTypeForWebApps.REUTERS2, listener);
        }
    }

    // ---------------------------------------------------------------- session

    /** A new login: SSO parameters of the former one are not reused. */
    @Override
    public void start() {
        RestWebAppSsoParamsMgr.paramsByType.clear();
    }

    @Override
    public void clearSession() {
        RestWebAppSsoParamsMgr.paramsByType.clear();
        LinksCache.getInstance().clear();
        m_stateProvider = LIST_SORTER;
    }

    @Override
    public void reset() {
        m_stateProvider = LIST_SORTER;
    }

    @Override
    public void init() {
        ConfigHolder.getInstance().refresh();
    }

    @Override
    public void close() {
        BaseTwsPlatform.saveSettings();
    }

    @Override
    public void addShutdownHook(Runnable runnable) {
        BaseTwsPlatform.post(runnable);
    }

    @Override
    public ValueHandler getStateProvider() {
        return m_stateProvider;
    }

    @Override
    public void setState(ValueHandler valueHandler) {
        m_stateProvider = valueHandler;
    }

    @Override
    public void setHandler(DialogItem dialogItem) {
        DialogDispatcher.dispatch(dialogItem);
    }

    @Override
    public String getSessionId() {
        return BaseClient.getInstance().getSessionId();
    }

    @Override
    public String getUserName() {
        return BaseClient.getInstance().getUsername();
    }

    @Override
    public void setUserName(String userName) {
        ConfigStorage.instance.setUname(userName);
    }

    @Override
    public AppContext getSettings() {
        return AppContext.instance;
    }

    @Override
    public LoginTelemetryCallback getConfig() {
        return Telemetry.getLoginCallback();
    }

    /** No session store class exists in the app. */
    @Override
    public SessionStore getStore() {
        return null;
    }

    /** No FYI configuration class exists in the app. */
    @Override
    public FyiConfigurationFactory getChannel() {
        return null;
    }

    /** No login of this form exists in the app: the callback gets the failure. */
    @Override
    public void login(String name, String value, String extra, Map params, Map extraParams, StringCallback callback) {
        callback.onFailure("login of " + name + " is not supported");
    }
}
