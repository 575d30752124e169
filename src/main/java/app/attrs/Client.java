package app.attrs;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.preference.PreferenceManager;

import app.login.UserCredentials;

import atws.app.TwsApp;
import atws.shared.app.AppActivityHost;
import atws.shared.app.AppPlatformInfo;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.app.TwsKeepForegroundService;
import atws.shared.intro.GeneralIntroManager;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import app.nav.ConnectionHost;
import app.tst.access.TstAccessController;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionParams;

import control.AllowedFeatures;
import control.Control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import login.AuthController;
import login.LoginManager;

import session.Session;

/**
 * The app's client: the session of the trading connection as the app's screens and the
 * connection logic see it.
 */
public class Client extends BaseClient implements ConnectionHost {
    private static final String CREDENTIAL_PREFIX = "CONNECT_CREDENTIAL_";

    private GeneralIntroManager m_introManager;
    private final List<Runnable> m_runWhenConnected = new ArrayList<>();
    private final login.LoginCoordinator m_loginCoordinator = new login.LoginCoordinator();

    private Client() {
    }

    /** The client, created on first use. */
    public static synchronized Client getInstance2() {
        BaseClient client = BaseClient.getInstance();
        return client != null ? (Client) client : new Client();
    }

    /** The app side of the login, which the login processor reports to. */
    public AuthController getAuthController() {
        return getLoginSubscription();
    }

    @Override
    public login.LoginCoordinator getLoginCoordinator() {
        return m_loginCoordinator;
    }

    /** The login through a partner app. */
    public LoginManager loginManager() {
        return LoginManager.instance();
    }

    // ===== what the screens read =====

    public boolean isDailyPnlEnabled() {
        return Control.getInstance().getAuthStore().isAccountDailyPnlAllowed();
    }

    public boolean usePortfolioPnlColumn() {
        return Control.getInstance().getAuthStore().isContractPnlAllowed();
    }

    /** Positions and their P&L are not shown to this user. */
    public boolean hidePositionColumns() {
        return Control.getInstance().getAuthStore().isPnlHidden();
    }

    public boolean isExchangeCheckEnabled() {
        return Control.getInstance().getAuthStore().isShowExchangesAllowed();
    }

    public boolean isHomepageEnabled() {
        return Control.getInstance().getAuthStore().isHomepageConfigAllowed();
    }

    public boolean isEventContractsEnabled() {
        return Control.getInstance().getAuthStore().hasFeature(AllowedFeatures.allowEventContracts);
    }

    /** Trading is restricted for this session. */
    public boolean isRestricted() {
        return Control.getInstance().getAuthStore().isRestricted();
    }

    public boolean isUnrestricted() {
        return !isRestricted();
    }

    public boolean isInitialized() {
        return Control.getInstance().getAuthStore().isInitialized();
    }

    public boolean isLoggedInLive() {
        return isLoggedIn() && !Control.isPaperMode();
    }

    /** "paper" or "live". */
    public String getLoginMode() {
        return Control.isPaperMode() ? "paper" : "live";
    }

    /** Positions may be moved in from other brokers. */
    public boolean isPositionTransfersAllowed() {
        return isClientUser() && Control.getInstance().getAuthStore().isExternalHoldersAllowed();
    }

    /**
     * The logo a white-label build shows instead of the standard one (custom_logo.png in the
     * app's files), null for the standard build or when none was delivered.
     */
    public Bitmap customLogo() {
        if (!AppPlatformInfo.isWhiteLabelEnabled()) {
            return null;
        }
        File logo = new File(TwsApp.getInstance().getFilesDir(), "custom_logo.png");
        return logo.exists() ? BitmapFactory.decodeFile(logo.getAbsolutePath()) : null;
    }

    /** Bank connections can be made now: a live, unrestricted session. */
    public boolean canConnectNow() {
        return isAvailable() && !Control.isPaperMode() && isUnrestricted();
    }

    /** The table layouts come from the user's storage once it exists. */
    public boolean isLayoutCached() {
        return UserPersistentStorage.getInstance() != null;
    }

    /** Column widths the user set are kept, except right after an install or upgrade. */
    public boolean keepColumnWidths() {
        return isLayoutCached() && !BaseTwsPlatform.UpgradeState.isUpgradeOrNewUser();
    }

    /** The app was opened with parameters that the login goes on with. */
    public boolean hasLoginParams() {
        return AppStartupParamsMgr.hasStartupParams();
    }

    /** Opens the app's store page for the update. */
    public void startUpgrade() {
        launchBrowserUrl(BaseUIUtil.getStoreUrl(TwsApp.getInstance().getPackageName()), false);
    }

    // ===== ConnectionHost =====

    @Override
    public void startService() {
        TwsKeepForegroundService.startIfNeeded(TwsApp.getInstance());
    }

    @Override
    public void stopService() {
        TwsKeepForegroundService.stopIfNeeded(TwsApp.getInstance());
    }

    @Override
    public boolean isWaiting() {
        return isLoginPending();
    }

    /** The intros of the app, made on first use (after the storage it reads exists). */
    @Override
    public synchronized GeneralIntroManager getIntroState() {
        if (m_introManager == null) {
            m_introManager = new GeneralIntroManager();
        }
        return m_introManager;
    }

    @Override
    public Session getStatusInfo() {
        return getSession();
    }

    @Override
    public boolean isPaused() {
        return isSessionPaused();
    }

    @Override
    public AppActivityHost getAppPlatform() {
        return getLoginSubscription();
    }

    @Override
    public void runWhenConnected(Runnable action) {
        if (isConnected()) {
            action.run();
        } else {
            synchronized (m_runWhenConnected) {
                m_runWhenConnected.add(action);
            }
        }
    }

    /** Runs what waited for the connection. */
    public void onConnected() {
        List<Runnable> actions;
        synchronized (m_runWhenConnected) {
            actions = new ArrayList<>(m_runWhenConnected);
            m_runWhenConnected.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    @Override
    public String getServerAddress() {
        ConnectionInfo info = getConnectionContext();
        return info != null ? info.getHost() + ":" + info.getPort() : null;
    }

    @Override
    public boolean isStopping() {
        return Control.getInstance().isLogoutPending();
    }

    @Override
    public boolean isActive() {
        return Control.getInstance().isSessionActive();
    }

    @Override
    public ReadOnlyAccessController getSessionState() {
        return getTokenFactory();
    }

    /** The address of the main connection (the params only say how to connect). */
    @Override
    public ConnectionInfo createConnection(ConnectionParams params) {
        BaseConnectLogic logic = BaseConnectLogic.getInstance();
        return logic != null ? logic.getMainConnectionInfo() : null;
    }

    @Override
    public boolean canAutoLogin() {
        return !getPersistedTokens().isEmpty();
    }

    @Override
    public TstAccessController getTokenState() {
        return getTstAccessController();
    }

    @Override
    public boolean validateTokens(LoadedTokenDataList list) {
        return list != null && list.hasUsableToken();
    }

    /** A saved connect credential of the user that has not expired. */
    @Override
    public boolean hasCredential(String userName) {
        String stored = preferences().getString(CREDENTIAL_PREFIX + userName, null);
        if (stored == null) {
            return false;
        }
        int separator = stored.lastIndexOf('|');
        long endTime = separator >= 0 ? Long.parseLong(stored.substring(separator + 1)) : 0L;
        return endTime > System.currentTimeMillis();
    }

    @Override
    public void saveCredentials(String userName, String userId, long endTime) {
        preferences().edit().putString(CREDENTIAL_PREFIX + userName, userId + "|" + endTime).apply();
    }

    @Override
    public String getUserId() {
        return getUsername();
    }

    @Override
    public void setUserName(String userName) {
        ConfigStorage.instance.setUname(userName);
    }

    @Override
    public boolean isStarted() {
        return TwsPlatform.isInitialized();
    }

    @Override
    public boolean isLoginPending() {
        return getLoginSubscription().isLoginPending();
    }

    @Override
    public void handleMessage(UserCredentials message) {
        getLoginSubscription().onLoginAuthRequired(message);
    }

    @Override
    public void startLogin() {
        getLoginSubscription().showLogin();
    }

    @Override
    public boolean isSessionValid() {
        Session session = getSession();
        return session != null && session.isValid();
    }

    @Override
    public boolean isLoggedOut() {
        return !isLoggedIn() && getSession() == null;
    }

    @Override
    public void clearSession() {
        setSession(null);
        getLoginSubscription().resetStates();
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) {
        Control.getInstance().setConnectionListener(listener);
    }

    @Override
    public void disconnect() {
        Control.getInstance().disconnect();
    }

    /** Connects to the redirect target. */
    @Override
    public void setSessionToken(String token) {
        Control.setSessionToken(Control.getInstance(), token);
        Control.getInstance().reconnect();
    }

    @Override
    public ConnectionInfo getConnectionContext() {
        return Control.getInstance().connectionInfo;
    }

    @Override
    public boolean isOfflineMode() {
        return Control.getInstance().isOfflineMode();
    }

    @Override
    public void reconnect() {
        Control.getInstance().reconnect();
    }

    /** Logs in again with the credentials (a relogin). */
    @Override
    public void sendWithConnection(UserCredentials message, ConnectionParams params) {
        if (message != null) {
            getLoginSubscription().onLoginAuthRequired(message);
        } else {
            Control.getInstance().reconnect();
        }
    }

    @Override
    public boolean isConnectedToServer() {
        return Control.getInstance().isConnected();
    }

    @Override
    public void resetConnection() {
        Control.getInstance().disconnect();
        Control.getInstance().reconnect();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(TwsApp.getInstance());
    }
}
