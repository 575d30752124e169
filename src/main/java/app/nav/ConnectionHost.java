package app.nav;

import app.tst.access.TstAccessController;
import atws.shared.app.AppActivityHost;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.intro.GeneralIntroManager;
import app.login.UserCredentials;
import session.Session;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionType;

/** Interface to check various states of Connection/login */
public interface ConnectionHost {
  void startService();

  void stopService();

  boolean isAuthenticated();

  boolean isWaiting();

  GeneralIntroManager getIntroState();

  /** The intros of the app (hints and "new" badges), as getIntroState. */
  default GeneralIntroManager getAuthProvider() {
    return getIntroState();
  }

  /** The prompts of the app shown once (feature intros), as getIntroState. */
  default GeneralIntroManager getPromptSettings() {
    return getIntroState();
  }

  Session getStatusInfo();

  /** The bulletins the session received. */
  default alerts.AlertRegistry getBulletinsModule() {
    return alerts.AlertRegistry.instance();
  }

  boolean isPaused();

  AppActivityHost getAppPlatform();

  /** The login of the session, which hosts the tasks that wait for a screen. */
  default AppActivityHost getLoginSubscription() {
    return getAppPlatform();
  }

  boolean isReconnecting();

  /** Ends the session for a new login, keeping the web app to open after it. */
  login.LoginCoordinator getLoginCoordinator();

  /**
   * Callers should not assume action has run by the time this returns.
   */
  void runWhenConnected(Runnable action);

  String getServerAddress();

  boolean isStopping();

  boolean isActive();

  ReadOnlyAccessController getSessionState();

  /** The server allows the mobile trading assistant (ALLOW_MOBILE_TRADING_ASSISTANT). */
  default boolean supportsMta() {
    return control.Control.getInstance().getAuthStore().isMobileTradingAssistantAllowed();
  }

  /** The server locked the express (read-only) login (EXPRESS_LOGIN_LOCKED). */
  default boolean disablesExpressLogin() {
    return control.Control.getInstance().getAuthStore().isExpressLoginLocked();
  }

  default boolean isExpressLoginHidden() {
    return disablesExpressLogin();
  }

  /** The read-only access of the session, as getSessionState. */
  default ReadOnlyAccessController getPageState() {
    return getSessionState();
  }

  ConnectionInfo createConnection(ConnectionParams params);

  boolean canAutoLogin();

  TstAccessController getTokenState();

  boolean validateTokens(LoadedTokenDataList list);

  boolean hasCredential(String mode);

  String getUserId();

  void setUserName(String userName);

  boolean isStarted();

  boolean isLoginPending();

  void handleMessage(UserCredentials message);

  void startLogin();

  boolean isSessionValid();

  /**
   * offsetMs is given in milliseconds and stored together with the user name and id.
   */
  void saveCredentials(String userName, String userId, long offsetMs);

  boolean isLoggedOut();

  void clearSession();

  void addConnectionListener(ConnectionListener listener);

  void disconnect();

  void setSessionToken(String token);

  ConnectionInfo getConnectionContext();

  /** The connection of the given type; the session has one, the MAIN connection. */
  default ConnectionInfo getConnectionInfo(ConnectionType type) {
    return getConnectionContext();
  }

  boolean isOfflineMode();

  void reconnect();

  /**
   * The connection comes from params, passed with the message, not from getConnectionContext.
   */
  void sendWithConnection(UserCredentials message, ConnectionParams params);

  boolean isConnectedToServer();

  void resetConnection();

  /** The session runs on a free (paper) login. */
  /** An order first needs the user's acceptance of the trading agreement: it isn't stored as accepted. */
  default boolean requiresConfirmation() {
    atws.shared.persistent.PersistentSettings settings = atws.shared.persistent.UserPersistentStorage.getSettings();
    return settings == null || !settings.isAccepted();
  }

    default boolean isFree() {
    return control.Control.isPaperMode();
  }

  /** The session runs with the demo login. */
  default boolean isDemo() {
    return control.Control.isDemoMode();
  }

  /** The session of this connection. */
  default Session getSession() {
    return getStatusInfo();
  }

  default Session session() {
    return getStatusInfo();
  }

  default Session getLoginParams() {
    return getStatusInfo();
  }

  /** The screen host of the connection. */
  default AppActivityHost getRegistrationIntents() {
    return getAppPlatform();
  }

  default AppActivityHost getActivityHost() {
    return getAppPlatform();
  }

  /** A live (not paper, not demo) session. */
  default boolean isLiveTrading() {
    return control.Control.isLiveMode();
  }

  default boolean isAvailable() {
    return isActive();
  }

  /** The user's trading is restricted (as the login's authorizations tell). */
  default boolean isRestricted() {
    return control.Control.getInstance().getAuthStore().isRestricted();
  }

  /** The account settings are web pages of the account management, open to ACCOUNT_WEB_ELIGIBLE logins. */
  default boolean supportsAccountSettings() {
    return control.AllowedFeatures.isAccountWebEligible();
  }

  /** A restricted trading session gets no precise FX orders, as it gets no delivery intent. */
  default boolean restrictsFxPreciseOrders() {
    return isRestricted();
  }

  /** The session's client, which holds its counters (getCounters). */
  default atws.shared.app.BaseClient getModel() {
    return atws.shared.app.BaseClient.getInstance();
  }
}
