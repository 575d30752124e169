package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import app.attrs.LoginSubscription;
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
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;
import control.Control;
import control.DisconnectParams;

import fyi.TradePageCounterAdapter;

import java.util.ArrayList;
import java.util.List;

import session.Session;

import utils.CommonUtils2;
import utils.PrefixedLogger2;
import utils.UrlSchemeChecks;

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
    private final StTokenAccessor m_ssoTokens = new StTokenAccessor();
    private final TstAccessController m_tstAccessController = new TstAccessController();
    private final KeyStoreAccessor m_keyStoreAccessor = new KeyStoreAccessor();
    private final TradePageCounterAdapter m_fyiCounter = new TradePageCounterAdapter();
    private final FeatureHints m_featureHints = new FeatureHints();
    private final ClientSettings m_settings = new ClientSettings();

    private volatile Session m_session;
    private volatile String m_clientId;
    private volatile Intent m_pendingIntent;
    private volatile ObjectCallback m_pendingLoginCallback;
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

    public Session getSession() {
        return m_session;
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

    /** A read-write session may be opened: not a read-only demo session and not restricted. */
    public boolean isRwModeAllowed() {
        return !isRestrictedSession();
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

    /** After a logout the next login starts fresh. */
    public void retryLogin() {
        m_loginSubscription.resetStates();
        AutoLogoutMgr.logoutIntentSent = false;
    }

    // ===== tokens =====

    public StTokenAccessor getSsoTokens() {
        return m_ssoTokens;
    }

    public TstAccessController getTstAccessController() {
        return m_tstAccessController;
    }

    public KeyStoreAccessor getKeyStoreAccessor() {
        return m_keyStoreAccessor;
    }

    /** Tokens may be stored only while the storage exists. */
    public boolean isTokenStorageEnabled() {
        return SharedPersistentStorage.getInstance() != null;
    }

    /** The stored tokens of the user, for a login without password. */
    public List<LoadedTokenData> getPersistedTokens() {
        List<LoadedTokenData> tokens = new ArrayList<>();
        LoadedTokenData st = m_ssoTokens.loadTokens();
        if (st != null) {
            tokens.add(st);
        }
        LoadedTokenData tst = m_tstAccessController.loadTokens();
        if (tst != null) {
            tokens.add(tst);
        }
        return tokens;
    }

    public void clearTokenList() {
        m_ssoTokens.clearCachedToken();
        m_tstAccessController.clearCachedToken();
    }

    /** Drops the stored tokens of the farm's kind (all of them with clearAll). */
    public void clearAvailableTokens(FarmState farm, boolean clearAll) {
        m_log.info(".clearAvailableTokens farm=" + farm + " all=" + clearAll, true);
        m_ssoTokens.clearTokens();
        if (clearAll) {
            m_tstAccessController.clearTokens();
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

    public TradePageCounterAdapter getFyiCounterInstance() {
        return m_fyiCounter;
    }

    public FeatureHints getFeatureHints() {
        return m_featureHints;
    }

    public ClientSettings getSettings() {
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
        if (intent != null) {
            activity.startActivity(intent);
        }
        ObjectCallback loginCallback = m_pendingLoginCallback;
        m_pendingLoginCallback = null;
        if (loginCallback != null) {
            loginCallback.onResult(activity);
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

    public static boolean isForexAvailable() {
        return AllowedFeatures.isForexAllowed();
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

        /** The SSO session of the web pages, null until one was opened. */
        public String getSsoSession() {
            return Control.getInstance().getSessionId();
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

        public void setEnabled(boolean enabled) {
            setValue(enabled);
        }
    }
}
