/*
 * Drives a client login over the authentication protocol. startSession hands the first server
 * response to a lazily created AuthenticationHandler, while responses that name a service go to a
 * per-service SimpleAuthHandler kept in authServices until that handler reports ready. Outgoing
 * bytes leave through Control, either as they are or header-wrapped and encoded, and incoming
 * bytes are wrapped or padded before the protocol parses them. Protocol and UI callbacks,
 * including those of the AuthCallbacks adapter, funnel into onError, onAuthSucceeded and
 * onLoading, which update AppContext and the connection's authentication monitor. Subclasses
 * supply the credentials; EMPTY answers every callback with a no-op or a fixed value.
 */
package app.login;

import app.fix.AlertMessage;
import app.locale.BaseLoginActLogic;
import app.logging.EncryptedPayload;
import app.logging.LogBridge;
import app.logging.LogEntry;
import app.logging.StringSplitter;
import app.logging.StringUtils;
import app.strings.LocalizedStrings;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationHandler.IAuthenticationController;
import com.connection.auth2.AuthenticationHandler2.AuthConfig;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthenticationProtocol;
import com.connection.auth2.AuthenticationUi;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.FarmState;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PasskeyProcessor;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.SimpleAuthHandler;
import com.connection.auth2.OtpProcessor;
import com.connection.auth2.TokenCodingUtil;
import com.connection.auth2.TokenHashing;
import com.connection.auth2.TokenSelectProcessor;
import com.connection.auth2.TokenSource;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.Credentials;

import control.AppContext;
import control.Control;
import control.ErrorReason;
import control.LoginErrorCode;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import login.ColorScheme;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.LogThreadManager;
import utils.TextUtils;

public abstract class LoginProcessor implements LoginCallback, IAuthenticationController {
  /**
   * Created on the first startSession and reused afterwards; stopSession, sendMessage and
   * resetSession do nothing while it is null, but processAuthMessage dereferences it.
   */
  public AuthenticationHandler authProtocol;
  /**
   * Maps each service name to its SimpleAuthHandler. An entry is replaced when a different farm id
   * is requested and removed when its handler reports ready, and Control is told the new count on
   * each addition and removal.
   */
  public final Hashtable authServices = new Hashtable();

  /**
   * Set from outside through setAuthParams; sendBytes falls back to a fresh MobileAuthParams while
   * it is null, whereas getAuthParams returns it as it is.
   */
  public MobileAuthParams authParams;
  /**
   * Lazy cache filled by getVersionParams and shared by every processor instance.
   */
  public static Map versionParams;

  /**
   * Single adapter that turns protocol UI calls into this processor's callbacks; getSessionState
   * always hands out this instance.
   */
  public final AuthenticationUi sessionState = new AuthCallbacks();

  // No-op processor
  public static final LoginProcessor EMPTY = new LoginProcessor() {
    @Override
    public void onWrongPassword(MobileAuthParams params) {}

    // Reconnection is allowed but downgrade is not, and resolveAuthType reports NONE without
    // consulting credentials, which are null for this instance.
    @Override
    public boolean canReconnect() {
      return true;
    }

    @Override
    public void onAuthResponse(PlatinumProcessor resp) {}

    @Override
    public void onAuthFailure() {}

    @Override
    public void onAuthMessage(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo kind) {}

    @Override
    public void stopSession() {}

    @Override
    public boolean isDowngradeAllowed() {
      return false;
    }

    @Override
    public FarmState resolveAuthType() {
      return FarmState.NONE;
    }

    @Override
    public void onSessionStart(TokenSelectProcessor response) {}

    @Override
    public UserCredentials getConnection() {
      return null;
    }

    @Override
    public void onLoading() {}

    @Override
    public void onAuthData(BingoProcessor data) {}

    @Override
    public void onSoftTokenRequest(OtpProcessor processor) {}

    @Override
    public void onAuthEvent(PasskeyProcessor event) {}

    @Override
    public void onAllocationUpdate(AlertMessage msg) {}

    @Override
    public void onAuthRequest(AuthProcessor request) {}

    @Override
    public void onSessionExpired() {}

    @Override
    public void onRedirect(String message) {}

    @Override
    public void onCompetitionCheck(String message) {}

    @Override
    public void onAuthError(String errorMsg) {}

    @Override
    public LoadedTokenDataList getTokenData() {
      return null;
    }

    @Override
    public void requestTokenSelection(TokenSource tokens) {}

    @Override
    public String getUsername() {
      return null;
    }

    @Override
    public String getHardwareInfo() {
      return null;
    }

    @Override
    public void setKonLifetime(long lifetimeMs) {}

    @Override
    public void onAuthParamsReceived(AuthConfig authParams) {}
  };

  /**
   * Static accessor that the service callbacks use to reach the outer processor's map.
   */
  public static Hashtable getServices(LoginProcessor processor) {return processor.authServices;}


  /**
   * Builds the protocol-version-to-display-name table on first use: ten versions, where 5.2a and
   * 5.2i take their white-label names in paper mode. The map is built once, so later calls return
   * it unchanged even if paper mode or the locale changes.
   */
  public static Map getVersionParams() {
    if (versionParams == null) {
      versionParams = new HashMap();
      versionParams.put("3", LocalizedStrings.getString(LocalizedStrings.ibTokenProtocolName3));
      versionParams.put("4", LocalizedStrings.getString(LocalizedStrings.ibTokenProtocolName4));
      versionParams.put("4.1", LocalizedStrings.getString(LocalizedStrings.ibTokenProtocolName41));
      versionParams.put("4.2", LocalizedStrings.getString(LocalizedStrings.ibTokenProtocolName42));
      versionParams.put("5", LocalizedStrings.getString(LocalizedStrings.ibTokenProtocolName5));
      versionParams.put("5.1", LocalizedStrings.getString(LocalizedStrings.ibTokenProtocolName51));
      versionParams.put("5.2a", LocalizedStrings.getString(Control.isPaperMode() ? LocalizedStrings.ibTokenProtocolName52aWhiteLabel : LocalizedStrings.ibTokenProtocolName52a));
      versionParams.put("5.2i", LocalizedStrings.getString(Control.isPaperMode() ? LocalizedStrings.ibTokenProtocolName52iWhiteLabel : LocalizedStrings.ibTokenProtocolName52i));
      versionParams.put("5.4", LocalizedStrings.getString(LocalizedStrings.ibTokenProtocolName54));
      versionParams.put("6", LocalizedStrings.getString(LocalizedStrings.ibTokenProtocolName6));
    }
    return versionParams;
  }

  /**
   * Reads a JSON object of string values into a map, e.g. {"a":"x"} gives a=x. Null or empty input
   * returns null; on a JSONException the error is logged and the entries read so far are returned.
   */
  public static Map parseTokenNames(String raw) {
    if (StringUtils.isNullOrEmpty(raw)) return null;
    Map tokens = new HashMap();
    try {
      JSONObject obj = new JSONObject(raw);
      for (Iterator iter = obj.keys(); iter.hasNext(); ) {
        String key = (String) iter.next();
        tokens.put(key, obj.getString(key));
      }
    } catch (JSONException e) {
      CommonUtils2.logErrorWithCause("parseAuthTokenNamesFromJson", e);
    }
    return tokens;
  }

  /**
   * Feeds incoming bytes to the service's handler, creating or replacing it first, together with
   * the version table.
   */
  @Override
  public void sendAuthMessage(String serviceName, byte[] txt, Integer farmId, String authType) {
    getOrCreateService(serviceName, farmId).processIncoming(txt, authType, getVersionParams());
  }

  public void setAuthParams(MobileAuthParams params) {
    authParams = params;
  }

  /**
   * Receives progress values from AuthCallbacks.setProgress; the base processor ignores them.
   */
  public void onStatus(int status) {}

  /**
   * Starts the main login from the server's first response.
   */
  public void startSession(String tokensStr, Map authData) {
    Connection connection = Control.getInstance().getConnection();
    // The monitor is reset and pending connect work cancelled before anything is parsed.
    connection.getAuthMonitor().reset();
    BaseConnectLogic.getInstance().cancelPending();
    if (authProtocol == null) {
      authProtocol = new AuthenticationHandler(this, true, LogBridge.getLogger());
    }

    // The first ';'-separated token becomes the session token.
    String sessionToken = new StringSplitter(tokensStr, ";").nextToken();
    // The remainder starts at the first ';' and keeps it, e.g. "abc;user" gives ";user", so the
    // text must contain a ';'.
    String preUsername = tokensStr.substring(tokensStr.indexOf(';'));
    // A copy of the shared table, so entries from authData override defaults with the same key
    // without altering the cache.
    Map versions = new HashMap(getVersionParams());
    if (!StringUtils.isEmptyMap(authData)) {
      versions.putAll(authData);
    }

    AppContext ctx = AppContext.getInstance();
    ctx.prepareSession();
    authProtocol.processProtocolParams(sessionToken, preUsername, versions);
  }

  /**
   * Does nothing before the first startSession.
   */
  public void stopSession() {
    if (authProtocol != null) authProtocol.selectSecondFactor();
  }

  /**
   * Returns the handler registered for the service when its farm id matches; otherwise builds one,
   * registers it and reports the new count to Control. For example, a handler stored for farm 1 is
   * replaced when farm 2 is requested.
   */
  public final SimpleAuthHandler getOrCreateService(final String serviceName, Integer farmId) {
    SimpleAuthHandler authHandler = (SimpleAuthHandler) authServices.get(serviceName);
    if (authHandler != null && !StringUtils.objectsEqual(farmId, authHandler.getFarmId())) authHandler = null;
    if (authHandler == null) {
      // The callback closes over serviceName and farmId, so each handler sends and reports for its
      // own service and farm.
      SimpleAuthHandler.AuthCallback callback = new SimpleAuthHandler.AuthCallback() {
        @Override
        public Credentials getConnectionInfo() {
          return getConnection();
        }

        @Override
        public MobileAuthParams getAuthParams() {
          return LoginProcessor.this.getAuthParams();
        }

        // Outgoing bytes go through Control tagged with the service, the kind ("c" here, "xyz" in
        // sendXyzBytes) and the farm id.
        @Override
        public void sendAuthBytes(byte[] payload) {
          Control.getInstance().sendAuthPayload(serviceName, payload, "c", farmId);
        }

        @Override
        public void onAuthFailure(LogEntry failure) {
          LoginProcessor.this.onError(failure);
        }

        @Override
        public void onAuthCancelled() {
          LoginProcessor.this.onError(LoginErrorCode.CANCEL);
        }

        @Override
        public void onAuthCompleted() {
          LoginProcessor.this.onError(new ErrorReason("Unable login no service '" + serviceName + "' - wrong password"));
        }

        // Evaluated on each call through resolveAuthType, so it follows the current token.
        @Override
        public FarmState getFarmState() {
          return resolveAuthType();
        }

        @Override
        public void onAuthError(AuthenticationProtocol.AuthenticationErrorCode errorCode) {
          onError(ErrorReason.fromAuthCode(errorCode));
        }

        @Override
        public void sendXyzBytes(byte[] payload) {
          Control.getInstance().sendAuthPayload(serviceName, payload, "xyz", farmId);
        }

        // Once authenticated the handler leaves the map, so the next message for this service
        // builds a fresh one.
        @Override
        public void onReady() {
          if (CommonUtils2.isLogEnabled()) CommonUtils2.logDebug(TextUtils.concat("AuthenticationCompleted for service: ", serviceName));
          getServices(LoginProcessor.this).remove(serviceName);
          Control.getInstance().updateServiceCount(serviceName, getServices(LoginProcessor.this).size());
        }
      };
      authHandler = new SimpleAuthHandler(callback, farmId, ConfigHolder.getInstance().getSecretKey());
      authServices.put(serviceName, authHandler);
      Control.getInstance().registerService(serviceName, authServices.size());
    }
    return authHandler;
  }

  /**
   * Passes the text to the protocol handler's state log; ignored before startSession.
   */
  public void sendMessage(String message) {
    if (authProtocol != null) authProtocol.logProtocolState(message);
  }

  public void resetSession() {
    if (authProtocol != null) {
      authProtocol.cancelAuthentication();
    }
  }

  /**
   * Unlike startSession, a non-empty authData replaces the version table instead of being merged
   * into it.
   */
  public void sendToService(String message, Map authData, final String serviceName, Integer farmId) {
    SimpleAuthHandler service = getOrCreateService(serviceName, farmId);
    service.processAuthResponse(message, !StringUtils.isEmptyMap(authData) ? authData : getVersionParams());
  }

  /**
   * Picks the second-factor kind: a loaded token decides PERMANENT or TST first, and an unknown
   * token type is logged. Without a decision, an active protocol token gives SOFT, else PASSWORD.
   * getConnection() must not return null here.
   */
  public FarmState resolveAuthType() {
    FarmState farmState = null;
    final LoadedTokenData token = getConnection().getToken();
    if (token != null) {
      XYZSessionTokenType tokenType = token.getType();
      if (tokenType.isPermanentToken()) {
        farmState = FarmState.PERMANENT;
      } else if (tokenType.isTstToken()) {
        farmState = FarmState.TST;
      }

      if (farmState == null) {
        CommonUtils2.logError("Unknown token type! Will fallback to pwd/soft" + tokenType);
      }
    }

    if (farmState == null) {
      if (AuthenticationHandler.getActiveToken() != null) {
        farmState = FarmState.SOFT;
      } else {
        farmState = FarmState.PASSWORD;
      }
    }

    return farmState;
  }
  /**
   * Only while paper trading is active, replaces the active token with a permanent one derived for
   * the login name. Tokens already permanent-flagged, TST or K tokens are kept with a warning, and
   * nothing happens without an active token.
   */
  public void convertToReadOnlyToken() {
    if (!UserCredentials.isPaperTradingActive(getConnection())) return;
    XYZSessionToken currentToken = AuthenticationHandler.getActiveToken();
    if (currentToken == null || currentToken.hasPermFlag() || currentToken.getTokenType().isTstToken() || currentToken.isKToken()) {
      if (currentToken != null) {
        LogBridge.warn("LoginProcessor->Skipped SH1-hashing for" + currentToken, true);
      }
      return;
    }

    XYZSessionToken newToken = null;
    // If the conversion throws, the error is logged and newToken stays null, so the active token
    // is set to null below.
    try {
      newToken = currentToken.toPermanent(getUsername());
      // Both tokens are logged masked, and only with debug logging.
      if (AuthenticationHandler.isDebugLogging()) {
        String debugOld = XYZSessionToken.maskedToken(currentToken.getEncodedBytes());
        EncryptedPayload newBytes = newToken != null ? newToken.getEncodedBytes() : null;
        String debugNew = XYZSessionToken.maskedToken(newBytes);
        CommonUtils2.logWithFlag(String.format("mapProdToPaper-AuthenticationProtocol: changing to read-only token: originalToken=%s newReadOnlyToken=%s", debugOld, debugNew), true);
      }
    } catch (Throwable e) {
      LogBridge.error("Failed to regenerate sesion token for live user with paper login", e);
    }

    AuthenticationHandler.setCurrentToken(newToken);
  }

  //// AuthenticationUi implementation
  public class AuthCallbacks implements AuthenticationUi {
    /**
     * Plain text is shown as an error prompt and so ends in onError, like showPrompt.
     */
    @Override
    public void showText(String text) {
      showPrompt(new ErrorReason(text));
    }

    @Override
    public void showLoading() {
      onLoading();
    }

    @Override
    public void showPrompt(LogEntry error) {
      onError(error);
    }

    @Override
    public void clear() {}

    @Override
    public void setProgress(int progress) {
      onStatus(progress);
    }

    @Override
    public void hideProgress() {
      // Progress ends without success: the credentials were refused.
      onWrongPassword(getAuthParams());
    }

    @Override
    public void showSuccess() {}

    /**
     * Protocol error codes become ErrorReason entries reported through onError.
     */
    @Override
    public void showError(AuthenticationProtocol.AuthenticationErrorCode model) {
      onError(ErrorReason.fromAuthCode(model));
    }
  }

  /** The credentials of the login. */
  @Override
  public abstract Credentials getConnection();

  /** The login name of the credentials, null without credentials. */
  @Override
  public String getUsername() {
    Credentials credentials = getConnection();
    return credentials != null ? credentials.getLogin() : null;
  }

  /** The credentials changed during the login (e.g. the paper user name): the login name follows. */
  public void onCredentialsChanged() {
    AppContext.getInstance().setLoginName(getUsername());
  }

  @Override
  public AuthenticationUi getSessionState() {
    return sessionState;
  }

  /**
   * The credentials' login name is stored as the login name first. An empty service name starts a new session;
   * any other name is routed to that service's handler.
   */
  @Override
  public void authenticate(String response, Map parameters, String serviceName, Integer farmId) {
    AppContext.getInstance().setLoginName(getUsername());
    if (StringUtils.isNullOrEmpty(serviceName)) {
      startSession(response, parameters);
    } else {
      sendToService(response, parameters, serviceName, farmId);
    }
  }

  @Override
  public void onMessage(String message) {}

  /**
   * The session is authenticated and the server issued its token: the token becomes the
   * connection's session id and the authentication time monitor stops.
   */
  @Override
  public void setSessionToken(String token) {
    setConnectionToken(token);
    AppContext.getInstance().onAuthenticationCompleted();
    onAuthSucceeded();
  }

  /** The login data of the authenticated session are applied. */
  @Override
  public void onForwardAuth(AlertMessage message) {
    onLoginSwitchRequest(new login.LoginResponse(message));
  }

  /** Applies the login data; the base processor only records that the login finished. */
  public void onLoginSwitchRequest(login.LoginResponse response) {
    AppContext.getInstance().finishLogin();
  }

  /** The server cancelled the login. */
  @Override
  public void handleCancel() {
    onError(LoginErrorCode.CANCEL);
  }

  /** Sends the login request; the base processor has none to send. */
  @Override
  public void sendLoginRequest() {
    CommonUtils2.logWarning("LoginProcessor: no login request for " + getClass().getName());
  }

  /**
   * With plain-byte parameters the payload is sent as it is. Otherwise it is wrapped with the
   * protocol header, encoded with ColorScheme and marked KSMAG_ENCODED. Without parameters, a
   * fresh MobileAuthParams decides.
   */
  @Override
  public void sendBytes(byte[] payload) {
    MobileAuthParams authParams = this.authParams;
    if (authParams == null) authParams = new MobileAuthParams();

    MobileAuthParams.XYZAuthMessageType msgType = MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES;
    if (!authParams.isPlainBytes()) {
      msgType = MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED;
      payload = ColorScheme.encodeBytes(AuthenticationHandler.wrapWithHeader(payload));
    }

    Control.getInstance().sendAuthParams(authParams.buildMessage(payload, msgType));
  }

  @Override
  public void onConnected() {}

  /**
   * A null message is logged and dropped. Types flagged as missing header and total length are
   * padded by prependZeros instead of being wrapped in the header, then the handler parses the
   * whole array. Any exception, including one from a null authProtocol before startSession, is
   * logged and reported through both onError and onAuthError with the localized message.
   */
  @Override
  public void processAuthMessage(byte[] authMessage, MobileAuthParams.XYZAuthMessageType authType) {
    try {
      if (authMessage == null) {
        CommonUtils2.logError("authMessage is null");
        return;
      }

      byte[] data;
      if (authType.missingHeaderAndTotalMsgLength()) {
        data = TokenCodingUtil.prependZeros(authMessage, 2);
      } else {
        data = AuthenticationHandler.wrapWithHeader(authMessage);
      }
      authProtocol.processXYZMessage(data, data.length);
    } catch (Exception error) {
      String message = LocalizedStrings.getString(LocalizedStrings.authError) + " " + LogThreadManager.describeThrowable(error);
      CommonUtils2.logErrorWithCause("auth error: " + error, error);
      onError(new ErrorReason(message, "auth:internal error"));
      onAuthError(message);
    }
  }

  @Override
  public MobileAuthParams getAuthParams() {
    return authParams;
  }

  /**
   * Clears shown errors and tells the connection's monitor that authentication succeeded;
   * Control's connection must exist here.
   */
  @Override
  public void onAuthSucceeded() {
    AppContext.getInstance().clearErrors();
    Connection connection = Control.getInstance().getConnection();
    connection.getAuthMonitor().onAuthSucceeded();
  }

  /**
   * Without a connection the token is dropped.
   */
  @Override
  public void setConnectionToken(String token) {
    Connection connection = Control.getInstance().getConnection();
    if (connection != null) connection.setSessionId(token);
  }

  /**
   * The error callbacks above end here: the error is shown, the stored token of a non-empty login
   * is removed and the monitor marks the attempt failed. Control's connection must not be null.
   */
  @Override
  public void onError(LogEntry errorMessage) {
    AppContext ctx = AppContext.getInstance();
    ctx.notifyError(errorMessage);
    Credentials connection = getConnection();
    String username = connection != null ? connection.getLogin() : null;
    if (StringUtils.isNotEmpty(username)) BaseLoginActLogic.removeUserToken(username);
    Connection connection1 = Control.getInstance().getConnection();
    connection1.getAuthMonitor().onAuthFailed();
  }
}
