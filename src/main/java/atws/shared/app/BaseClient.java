package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import app.attrs.LoginSubscription;
import app.locale.ClearPendingDialogAction;
import app.nav.ActivityDialogs;
import app.sso.SsoAuthenticator;
import app.tst.access.StTokenAccessor;
import app.tst.access.TokenLoadCallback;
import app.tst.access.TstAccessController;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.app.TwsApp;
import atws.shared.auth.token.KeyStoreAccessor;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.component.UrlOpener;
import atws.shared.util.ObjectCallback;
import atws.shared.web.WebAppParams;

import com.connection.auth2.FarmState;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenSource;
import com.connection.connect.ConnectionMessage;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;
import control.Control;
import control.DisconnectParams;

import fyi.TradePageCounterAdapter;

import java.util.ArrayList;
import java.util.List;

import session.Session;

import ssoserver.SsoAction;

import utils.CommonUtils2;
import utils.PrefixedLogger2;
import utils.UrlSchemeChecks;

import zalbevio.ZalbeVioType;

/**
 * The client of the trading session as the screens see it: the current session and its user,
 * the stored tokens, the login subscription, the counters and hints of the session, links opened
 * through SSO or a browser, and work parked until the login has finished.
 */
public abstract class BaseClient {
    private static final String DEFAULT_SSO_SERVER_URL = "https://www.sso-portal.example/sso/AuthenticateTWS";
    private static volatile BaseClient s_instance;

    protected final PrefixedLogger2 m_log = new PrefixedLogger2("Client: ");

    private final LoginSubscription m_loginSubscription = new LoginSubscription();
    private final TokenAuthenticator m_tokenAuthenticator = new TokenAuthenticator();
    private final ActionQueue m_actionQueue = new ActionQueue();
    private final FeatureHints m_featureHints = new FeatureHints();
    private final ClientSettings m_settings = new ClientSettings();
    private final BooleanSetting m_tstSetting = new BooleanSetting("TST_AFTER_AUTO_LOGOUT");

    private StTokenAccessor m_ssoTokens;
    private TstAccessController m_tstAccessController;
    private ReadOnlyAccessController m_readOnlyAccessController;
    private KeyStoreAccessor m_keyStoreAccessor;
    private TradePageCounterAdapter m_fyiCounter;

    private volatile Session m_session;
    private volatile String m_clientId;
    private volatile Intent m_pendingIntent;
    private volatile ObjectCallback m_pendingLoginCallback;
    /** The screen that was shown when the login callback was parked. */
    private volatile Activity m_pendingLoginScreen;
    private volatile ObjectCallback m_pendingSsoCallback;
    private volatile boolean m_pendingSsoFlag;

    protected BaseClient() {
        s_instance = this;
    }

    /** Null until the app's client has been created. */
    public static BaseClient getInstance() {
        return s_instance;
    }

    // ===== session =====

    /**
     * Before a login (and after a logout) a session of no user yet, which the login screen's paper
     * choice and the demo login of the partner login's help start from.
     */
    public Session getSession() {
        Session session = m_session;
        return session != null ? session : new Session(null);
    }

    public void setSession(Session session) {
        m_session = session;
    }

    public LoginSubscription getLoginSubscription() {
        return m_loginSubscription;
    }

    /** The subscription of the login, which the SSO steps show their progress in. */
    public LoginSubscription getSubscription() {
        return m_loginSubscription;
    }

    public String getUsername() {
        Session session = m_session;
        return session != null && session.getCredentials() != null ? session.getCredentials().getLoginName() : ConfigStorage.instance.getUname();
    }

    /** The production user behind the session (for a paper login, the live user it belongs to). */
    public String getProdUser() {
        Session session = m_session;
        if (session != null && session.getCredentials() != null && session.getCredentials().isPaper()) {
            return session.getCredentials().getLoginName();
        }
        return null;
    }

    public long getLoginStartTime() {
        Session session = m_session;
        return session != null ? session.getStartTime() : 0L;
    }

    public String getSessionId() {
        return Control.getInstance().getSessionId();
    }

    public boolean isLoggedIn() {
        return Control.getInstance().isLoggedIn();
    }

    public boolean isAuthenticated() {
        return isLoggedIn();
    }

    public boolean isConnected() {
        return Control.getInstance().isConnected();
    }

    public boolean isReconnecting() {
        return Control.getInstance().reconnecting;
    }

    /** The session exists but its connection is down (the app is in the background). */
    public boolean isSessionPaused() {
        return Control.getInstance().isSessionActive() && !Control.getInstance().isConnected();
    }

    public boolean isAppSessionActive() {
        return Control.getInstance().isSessionActive();
    }

    public boolean isReadOnly() {
        return Control.getInstance().isReadOnly();
    }

    /** Logs in with the given credentials, as the login screen does. */
    public void applyAuthorization(app.login.UserCredentials user) {
        app.nav.AppFacade.handleEvent(user);
    }

    /** A read-write session may be opened: not a read-only demo session and not restricted. */
    public boolean isRwModeAllowed() {
        return !isDemoSession() && !isRestrictedSession();
    }

    /** The session is restricted by the server to read-only use. */
    public boolean isRestrictedSession() {
        return Control.getInstance().getAuthStore().isRestricted();
    }

    /** Sign-up and switching are for real users, not for a shared demo session. */
    public boolean isSwitchDisabled() {
        return isDemoSession();
    }

    /** A logged-in live (non-paper) user. */
    public boolean isClientUser() {
        return isLoggedIn() && !Control.isPaperMode() && !isDemoSession();
    }

    /** A user without a trading account yet. */
    public boolean isLiteUser() {
        return isLoggedIn() && Control.getInstance().getCurrentAccount() == null;
    }

    /** The live features that need an account are available. */
    public boolean isAvailable() {
        return isClientUser() && !isRestrictedSession();
    }

    public boolean isFyiAvailable() {
        return isLoggedIn() && !isDemoSession();
    }

    public boolean isFirstTradeEnabled() {
        return isServerFeatureEnabled("FIRST_TRADE");
    }

    /** The bottom sheet of the direct-debit entry is shown instead of the navigation menu. */
    public boolean shouldShowBottomSheet() {
        return AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.DIRECT_DEBIT);
    }

    /** Web apps load again once the session changed since they were loaded. */
    public boolean isWebAppReloadNeeded() {
        return Control.getInstance().reconnecting || !Control.getInstance().isConnected();
    }

    /** The login was opened through a link rather than by the user. */
    public boolean isDirectLinkMode() {
        return AppStartupParamsMgr.hasStartupParams();
    }

    /** The second factor may be skipped: read-only access is allowed for this user. */
    public boolean canBypassTwoFactor() {
        return !Control.getInstance().getAuthStore().isRestricted();
    }

    public boolean getComplexStudiesEnabled() {
        return Control.getInstance().complexStudies;
    }

    public boolean isServerFeatureEnabled(String feature) {
        return Control.getFeatureTokens(Control.getInstance()).contains(feature);
    }

    /** The server features of the session are known. */
    public boolean isReady() {
        return Control.getInstance().getAuthStore().isFeaturesLoaded();
    }

    /** Paper trading may be chosen: not in a CN build and not in a demo session. */
    public boolean isPaperAllowed() {
        return !AllowedFeatures.isCnBuild() && !isDemoSession();
    }

    /** The session logs in with a stored trusted-session token. */
    public boolean usesTstAuth() {
        LoadedTokenDataList tokens = sessionTokens();
        return tokens != null && tokens.hasTstToken();
    }

    /** The session logs in with a stored soft token. */
    public boolean usesStAuth() {
        LoadedTokenDataList tokens = sessionTokens();
        return tokens != null && tokens.hasSoftToken();
    }

    private LoadedTokenDataList sessionTokens() {
        Session session = m_session;
        return session != null ? session.getTokens() : null;
    }

    /**
     * The session goes on with the reloaded tokens (after the connection was dropped). False
     * when they can't log in.
     */
    public boolean applyTokens(LoadedTokenDataList tokens) {
        Session session = m_session;
        if (tokens == null || !tokens.hasUsableToken() || session == null || session.getCredentials() == null) {
            return false;
        }
        session.getCredentials().loadedTokenData = new LoadedTokenDataList(tokens);
        return true;
    }

    /** The read-only token made from the stored data goes into the session's credentials. */
    public void updateUserCredentials(byte[] tokenData) {
        Session session = m_session;
        LoadedTokenData token = getTokenFactory().createPersistentToken(tokenData, getUsername(), "");
        if (session != null && session.getCredentials() != null && token != null) {
            session.getCredentials().getLoadedTokenDataList().addToken(token);
        }
    }

    /** Logs out and closes the connection. */
    public void logoutAndDisconnect(DisconnectParams params) {
        m_log.info(".logoutAndDisconnect " + params, true);
        Session session = m_session;
        if (session != null) {
            session.disconnect(params.isSendLogoutMsg());
        } else if (params.isSendLogoutMsg()) {
            Control.getInstance().logout();
        } else {
            Control.getInstance().disconnect();
        }
        m_session = null;
        m_loginSubscription.resetStates();
    }

    /** Sends a message of the app (e.g. a heartbeat that restores the session) to the server. */
    public void send(ConnectionMessage message) {
        Control.getInstance().sendMessage(message);
    }

    /** After a logout the next login starts fresh. */
    public void retryLogin() {
        m_loginSubscription.resetStates();
        AutoLogoutMgr.logoutIntentSent = false;
    }

    // ===== tokens =====

    // The token helpers are made on first use, after the platform has loaded the configuration
    // that they read.

    public synchronized StTokenAccessor getSsoTokens() {
        if (m_ssoTokens == null) {
            m_ssoTokens = new StTokenAccessor();
        }
        return m_ssoTokens;
    }

    public synchronized TstAccessController getTstAccessController() {
        if (m_tstAccessController == null) {
            m_tstAccessController = new TstAccessController();
        }
        return m_tstAccessController;
    }

    /** Makes the read-only (PST) tokens from stored data. */
    public synchronized ReadOnlyAccessController getTokenFactory() {
        if (m_readOnlyAccessController == null) {
            m_readOnlyAccessController = new ReadOnlyAccessController();
        }
        return m_readOnlyAccessController;
    }

    public TokenAuthenticator getTokenAuthenticator() {
        return m_tokenAuthenticator;
    }

    /** Whether the session may go on with the trusted-session token after an auto-logout. */
    public BooleanSetting getTstSettings() {
        return m_tstSetting;
    }

    public ActionQueue getActionQueue() {
        return m_actionQueue;
    }

    public synchronized KeyStoreAccessor getKeyStoreAccessor() {
        if (m_keyStoreAccessor == null) {
            m_keyStoreAccessor = new KeyStoreAccessor();
        }
        return m_keyStoreAccessor;
    }

    /** Tokens may be stored only while the storage exists. */
    public boolean isTokenStorageEnabled() {
        return SharedPersistentStorage.getInstance() != null;
    }

    /** The stored tokens of the user, for a login without password. */
    public List<LoadedTokenData> getPersistedTokens() {
        List<LoadedTokenData> tokens = new ArrayList<>();
        LoadedTokenData st = getSsoTokens().loadTokens();
        if (st != null) {
            tokens.add(st);
        }
        LoadedTokenData tst = getTstAccessController().loadTokens();
        if (tst != null) {
            tokens.add(tst);
        }
        return tokens;
    }

    public void clearTokenList() {
        getSsoTokens().clearCachedToken();
        getTstAccessController().clearCachedToken();
    }

    /** Drops the stored tokens of the farm's kind (all of them with clearAll). */
    public void clearAvailableTokens(FarmState farm, boolean clearAll) {
        m_log.info(".clearAvailableTokens farm=" + farm + " all=" + clearAll, true);
        getSsoTokens().clearTokens();
        if (clearAll) {
            getTstAccessController().clearTokens();
        }
    }

    /**
     * Loads the stored tokens that go with the login screen's entry on the worker and hands them
     * to the callback, which turns them into the login request.
     */
    public void processTokensAsync(final TokenLoadCallback callback) {
        WorkerSubsystem.postTask(() -> {
            LoadedTokenDataList list = new LoadedTokenDataList(callback.getTokens());
            if (list.isEmpty()) {
                for (LoadedTokenData token : getPersistedTokens()) {
                    list.addToken(token);
                }
            }
            callback.loadTokens(list);
        });
    }

    public String getClientId() {
        return m_clientId;
    }

    public void setClientId(String clientId) {
        m_clientId = clientId;
    }

    // ===== counters and hints of the session =====

    public synchronized TradePageCounterAdapter getFyiCounterInstance() {
        if (m_fyiCounter == null) {
            m_fyiCounter = new TradePageCounterAdapter();
        }
        return m_fyiCounter;
    }

    /** The session's counters, as its header and menu badges read them. */
    public SessionCounters getCounters() {
        return new SessionCounters(getFyiCounterInstance());
    }

    public FeatureHints getFeatureHints() {
        return m_featureHints;
    }

    public ClientSettings getSettings() {
        return m_settings;
    }

    /** The settings that the push and FYI screens reset. */
    public ClientSettings getControllerSettings() {
        return m_settings;
    }

    // ===== links =====

    /** Opens an SSO target (an sso:// link or an action key) of the logged-in user. */
    public void sendSso(String target) {
        Context context = currentContext();
        if (!SsoAuthenticator.processSsoLinkClick(context, target, null)) {
            m_log.warn(".sendSso: not an SSO target: " + target);
        }
    }

    public void openSsoPage(Context context, String url) {
        if (UrlSchemeChecks.hasSsoScheme(url)) {
            SsoAuthenticator.openSsoLink(context, url);
        } else {
            launchBrowserUrl(url, true);
        }
    }

    /** The SSO server: the simulated one of the debug settings, else the portal. */
    public String getSsoServerUrl() {
        String simulated = ConfigStorage.instance.getSimulateSsoBaseUrl();
        return simulated != null && !simulated.isEmpty() ? simulated : DEFAULT_SSO_SERVER_URL;
    }

    /** Forgets the SSO work that was parked for after the login. */
    public void resetSsoState() {
        m_pendingSsoCallback = null;
        m_pendingSsoFlag = false;
    }

    /**
     * Opens the link: SSO links through SSO, web links in the app's web page (inApp) or in the
     * browser. Returns false when nothing could open it.
     */
    public boolean launchBrowserUrl(String url, boolean inApp) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Context context = currentContext();
        if (UrlSchemeChecks.hasSsoScheme(url)) {
            return SsoAuthenticator.openSsoLink(context, url);
        }
        String scheme = Uri.parse(url).getScheme();
        if (inApp && (UrlSchemeChecks.isHttpsUrl(scheme) || UrlSchemeChecks.isHttpUrl(scheme))) {
            Intent intent = new Intent(context, Gen2WebViewActivity.class);
            intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().setBaseUrl(url).setAllowNavigateInExtBrowser(true));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }
        UrlOpener.openUrl(context, url);
        return true;
    }

    /**
     * Opens the page an SSO request resolved to: in the app's web page (inApp) or in the browser.
     * The web page may leave for the browser when the action closes once done.
     */
    public boolean launchBrowserFull(String url, boolean inApp, String challenge, boolean closeOnDone, SsoAction action) {
        m_log.info(".launchBrowserFull action=" + action + " inApp=" + inApp + " challenge=" + (challenge != null), true);
        if (!inApp) {
            UrlOpener.openUrl(currentContext(), url);
            return true;
        }
        Context context = currentContext();
        Intent intent = new Intent(context, Gen2WebViewActivity.class);
        intent.putExtra("atws.activity.webapp.url.data",
                new WebAppParams().setBaseUrl(url).setSsoAction(action).setAllowNavigateInExtBrowser(closeOnDone));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /** Opens the link in the browser under the given title. */
    public boolean launchBrowserWithName(String url, boolean inApp, String name) {
        m_log.info(".launchBrowserWithName " + name, false);
        return launchBrowserUrl(url, inApp);
    }

    // ===== work parked until the login has finished =====

    public void setIntent(Intent intent) {
        m_pendingIntent = intent;
    }

    public void setPendingLoginData(ObjectCallback callback) {
        m_pendingLoginCallback = callback;
        m_pendingLoginScreen = ActivityDialogs.getCurrentActivity();
    }

    /** SSO work that needs the logged-in user: now when logged in, else after the login. */
    public void setPendingSsoData(ObjectCallback callback) {
        Activity activity = ActivityDialogs.getCurrentActivity();
        if (isLoggedIn() && activity != null) {
            callback.onResult(activity);
        } else {
            m_pendingSsoCallback = callback;
        }
    }

    /** The SSO page that the finished authentication interrupted is to be opened again. */
    public void setPendingSsoFlag(boolean pending) {
        m_pendingSsoFlag = pending;
    }

    /** Runs what was parked for after the login, from the first screen that follows it. */
    public void runPendingAfterLogin(Activity activity) {
        Intent intent = m_pendingIntent;
        m_pendingIntent = null;
        if (intent != null && "atws.RO_RW_UPGRADE_ACTION".equals(intent.getAction())) {
            // a screen that RoRwSwitchLogic starts: its switch logic's receiver starts it
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        } else if (intent != null) {
            activity.startActivity(intent);
        }
        ObjectCallback loginCallback = m_pendingLoginCallback;
        m_pendingLoginCallback = null;
        // the work runs on the screen that asked for it while that screen lives (its dialogs and results are its own)
        Activity asked = m_pendingLoginScreen;
        m_pendingLoginScreen = null;
        if (loginCallback != null) {
            loginCallback.onResult(asked != null && !asked.isFinishing() && !asked.isDestroyed() ? asked : activity);
        }
        ObjectCallback ssoCallback = m_pendingSsoCallback;
        m_pendingSsoCallback = null;
        if (ssoCallback != null && (m_pendingSsoFlag || isLoggedIn())) {
            ssoCallback.onResult(activity);
        }
        m_pendingSsoFlag = false;
    }

    /** Creates the shared storage of the app (settings, known users, tokens). */
    public void initStorage(Context context) {
        if (SharedPersistentStorage.getInstance() == null) {
            SharedPersistentStorage.setInstance(new SharedPersistentStorage(context));
        }
    }

    private static Context currentContext() {
        Activity activity = ActivityDialogs.getCurrentActivity();
        return activity != null ? activity : TwsApp.getInstance();
    }

    // ===== static state of the session =====

    /** Stored tokens may be kept for this account: it is not restricted and not a demo session. */
    public static boolean isReadOnlyDemo() {
        return !Control.getInstance().isPstRestricted() && !isDemoSession();
    }

    public static void logAccountStatus(String prefix) {
        Control control = Control.getInstance();
        CommonUtils2.logWithFlag(prefix + " pstRestricted=" + control.isPstRestricted() + ", demo=" + isDemoSession()
                + ", readOnly=" + control.isReadOnly() + ", paper=" + Control.isPaperMode(), true);
    }

    /** The session runs with the shared demo user. */
    public static boolean isDemoSession() {
        return Control.isDemoMode();
    }

    /** The app build is a demo build. */
    public static boolean isAppDemo() {
        return app.buildinfo.AppBuildConfig.isDemoMode();
    }

    /** Currency conversion is offered to live sessions. */
    public static boolean isForexAvailable() {
        return !Control.isPaperMode();
    }

    /** The portfolio a regular portfolio screen shows: with the cash balances when forex is offered. */
    public static ZalbeVioType getPortfolioType() {
        return isForexAvailable() ? ZalbeVioType.COMMON_FOREX : ZalbeVioType.COMMON;
    }

    /** Milliseconds since the seamless login began. */
    public static long getSeamlessElapsedMillis() {
        return System.currentTimeMillis() - Control.getInstance().seamlessStart;
    }

    /** The seamless login is over: it no longer limits the session start. */
    public static void markSeamlessPassed() {
        Control.setSeamlessStart(Control.getInstance(), 0L);
    }

    /**
     * Hints and labels shown once: a key shows until it is marked as shown. The keys are kept
     * with the shared storage, so they stay shown across starts.
     */
    public static class FeatureHints {
        public boolean shouldShow(String key) {
            SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
            return key != null && storage != null && !storage.hasDialog(key);
        }

        public void markShown(String key) {
            SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
            if (key != null && storage != null && !storage.hasDialog(key)) {
                storage.addDialog(key);
                storage.saveDialogs();
            }
        }
    }

    /** Settings of the client that the login screen and the web pages change. */
    public static class ClientSettings {
        private final BooleanSetting m_modeChooser = new BooleanSetting("LOGIN_MODE_PAPER");
        private final BooleanSetting m_features = new BooleanSetting("WEB_APP_FEATURES");

        /** The paper/live choice of the login screen (true: paper). */
        public BooleanSetting getModeChooserSetting() {
            return m_modeChooser;
        }

        /** Whether the web pages may offer the app's features (off while signing up). */
        public BooleanSetting getFeatures() {
            return m_features;
        }

        /** Drops a stored setting, so that its default applies again. */
        public void reset(String key) {
            PreferenceManager.getDefaultSharedPreferences(TwsApp.getInstance()).edit().remove(key).apply();
        }

        /**
         * The server session whose web pages wait for the connection to come back before they sign
         * on: the session id while disconnected, null while connected (a page signs on at once).
         */
        public String getSsoSession() {
            return Control.getInstance().isConnected() ? null : Control.getInstance().getSessionId();
        }
    }

    /** A boolean setting kept in the app's preferences. */
    public static class BooleanSetting {
        private final String m_key;

        public BooleanSetting(String key) {
            m_key = key;
        }

        public boolean getValue() {
            return PreferenceManager.getDefaultSharedPreferences(TwsApp.getInstance()).getBoolean(m_key, false);
        }

        public void setValue(boolean value) {
            PreferenceManager.getDefaultSharedPreferences(TwsApp.getInstance()).edit().putBoolean(m_key, value).apply();
        }

        public boolean isEnabled() {
            return getValue();
        }

        public void setEnabled(boolean enabled) {
            setValue(enabled);
        }
    }

    /** Reads the stored tokens for a token request and hands them to its source. */
    public class TokenAuthenticator {
        public void requestTokens(final TokenSource source) {
            WorkerSubsystem.postTask(() -> {
                LoadedTokenDataList list = new LoadedTokenDataList();
                for (LoadedTokenData token : getPersistedTokens()) {
                    list.addToken(token);
                }
                source.loadTokens(list);
            });
        }
    }

    /** Actions of the login screens that the client carries out. */
    public class ActionQueue {
        public void enqueue(AppCallback action) {
            m_log.info(".enqueue " + action.getClass().getSimpleName(), true);
            if (action instanceof ClearPendingDialogAction) {
                m_loginSubscription.clearPendingError();
            }
        }
    }
}
