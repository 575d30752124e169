/*
 * Holds a user's login credentials. The constructor and setters store login names encrypted
 * through encryptLogin, each getter decrypts them, and the password is kept as the value
 * AppFacade.lookupAccount returns. Static helpers classify credentials, recognising the demo,
 * empty and null constants by identity, and build cache keys from a login and a host. Token checks
 * delegate to the LoadedTokenDataList, which the constructor never leaves null.
 */
package app.login;

import app.logging.CredentialCipher;
import app.logging.StringUtils;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedSecret;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.Credentials;

import control.Control;

import java.io.Serializable;

import timing.AppState;
import utils.AppFacade;
import utils.Base64Codec;

public class UserCredentials implements Credentials,  Serializable {
  /**
   * When set through this class these hold encryptLogin output rather than plain text; compare
   * them only after decryptLogin.
   */
  public String userNameFromAlias, secondaryLogin, paperUserName;
  public String login;
  public LoadedTokenDataList loadedTokenData;
  public EncryptedSecret password;
  public boolean paper;
  public Boolean keepLoggedIn;

  public static final UserCredentials DEMO_CREDENTIALS = new UserCredentials("demo_tws", "demo1234");
  public static final UserCredentials EMPTY_CREDENTIALS = new UserCredentials("", "");
  public static final UserCredentials NULL_CREDENTIALS = new UserCredentials(null, null);

  /**
   * Matches the demo constant itself or any credentials with the same login.
   */
  public static boolean isDemo(UserCredentials uc) {
    return uc == UserCredentials.DEMO_CREDENTIALS || StringUtils.areEqual(uc.getLogin(), UserCredentials.DEMO_CREDENTIALS.getLogin());
  }
  /**
   * No user stands behind the credentials (none, or the empty constant); such a login gets no
   * stored token.
   */
  public static boolean isRestricted(UserCredentials uc) {
    return isNullCredentials(uc) || uc.isEmptyCredentials();
  }

  public static boolean isNullCredentials(UserCredentials mem) {
    return mem == null || mem == NULL_CREDENTIALS;
  }
  public static boolean isPaperTradingActive(Credentials connection) {
    return connection != null && connection.hasPaperUserName() && Control.getInstance().getObserverRegistry().isEnabled();
  }

  /**
   * Valid usernames are prefixed with S and others are base64-encoded after "b64:", then a fixed
   * 17 and the host follow, e.g. ("john", "h1") gives "Sjohn/17/h1".
   */
  public static String buildCacheKey(String login, String host) {
    StringBuilder key = new StringBuilder();
    if (needsEncoding(login)) key.append(toBase64Login(login));
    else key.append("S").append(login);
    key.append("/").append(17).append("/").append(host);
    return key.toString();
  }
  /**
   * Null passes through in both directions, and both directions pass Control.getRandomBytes() to
   * the cipher.
   */
  public static String decryptLogin(String encrypted) {
    return encrypted == null ? null : CredentialCipher.decrypt(CredentialCipher.toBytes(encrypted), Control.getInstance().getRandomBytes());
  }
  public static String toBase64Login(String login) {
    return "b64:" + Base64Codec.encode(login);
  }
  public static String encryptLogin(String login) {
    return login == null ? null : CredentialCipher.toText(CredentialCipher.encrypt(login, Control.getInstance().getRandomBytes()));
  }

  public static boolean isPrintableChar(char c) {
    char lower = Character.toLowerCase(c);
    return (lower > ' ' && c < 127);
  }
  /**
   * Accepts letters, digits, dot, underscore and dash, with at least one character, so an empty
   * login needs encoding.
   */
  public static boolean isValidUsername(String s) {
    return s.matches("[a-zA-Z0-9._-]+");
  }

  public static boolean needsEncoding(String login) {
    return !isValidUsername(login);
  }

  public UserCredentials(String login, String password) {
    this(login, password, null, false);
  }

  public UserCredentials(String login, String password, LoadedTokenDataList token, boolean paper) {
    this(login, password, token, paper, false);
  }

  /**
   * A null token list becomes an empty one, so the token methods need no null check for
   * credentials built here.
   */
  public UserCredentials(String login, String password, LoadedTokenDataList token, boolean paper, boolean keepLoggedIn) {
    this.login = encryptLogin(login);
    this.loadedTokenData = token != null ? token : new LoadedTokenDataList();
    this.password = AppFacade.lookupAccount(password);
    this.paper = paper;
    this.keepLoggedIn = keepLoggedIn;
  }

  public String getLoginName() {
    // The alias, when set, takes precedence over the login.
    return decryptLogin(StringUtils.isNotEmpty(userNameFromAlias) ? userNameFromAlias : login);
  }

  public String getEffectiveLogin() {
    // The paper user name applies only when it differs from the login and Control's observer
    // registry is enabled.
    return hasPaperUserName() && Control.getInstance().getObserverRegistry().isEnabled() ? getPaperUserName() : getLoginName();
  }

  public String getPaperUserName() {
    return decryptLogin(paperUserName);
  }

  public String getAliasName() {
    return decryptLogin(userNameFromAlias);
  }

  public void setUserNameFromAlias(String aliasName) {userNameFromAlias = encryptLogin(aliasName);}

  @Override
  public void refreshSessionKey() {
    // Replaces the stored password with the lookup of the current time as text.
    password = AppFacade.lookupAccount(String.valueOf(AppState.now()));
  }

  @Override
  public void setPaperUserName(String username) {paperUserName = encryptLogin(username);}

  @Override
  public LoadedTokenData getToken() {
    return StringUtils.firstOf(loadedTokenData);
  }

  @Override
  public boolean hasPaperUserName() {
    // Compares decrypted values, so a paper name equal to the login does not count.
    return !StringUtils.isNullOrEmpty(paperUserName) && !StringUtils.areEqual(decryptLogin(paperUserName), decryptLogin(login));
  }

  @Override
  public boolean isPaper() {
    return paper;
  }

  @Override
  public LoadedTokenDataList getLoadedTokenDataList() {
    return loadedTokenData;
  }

  @Override
  public String getLogin() {
    return decryptLogin(login);
  }

  @Override
  public String getSecondaryLogin() {
    return decryptLogin(secondaryLogin);
  }

  @Override
  public void setSecondaryLogin(String login) {secondaryLogin = encryptLogin(login);}

  @Override
  public String getPassword() {
    // When long passwords are not allowed, passwords over eight characters are cut, e.g.
    // "abcdefghij" gives "abcdefgh"; getRawPassword skips this cut.
    String password = AppFacade.getAccountId(this.password);
    if (!AuthenticationHandler.isLongPasswordAllowed() && StringUtils.isNotEmpty(password) && password.length() > 8)
      password = password.substring(0, 8);
    return password;
  }

  public void clearTokens() {loadedTokenData.clear();}

  @Override
  public String getStorageKey() {return "S" + decryptLogin(login);}

  public String getRawPassword() {
    return AppFacade.getAccountId(password);
  }

  @Override
  public boolean hasSecondaryLogin() {
    return !StringUtils.isNullOrEmpty(secondaryLogin) && !StringUtils.areEqual(decryptLogin(secondaryLogin), decryptLogin(login));
  }

  public Boolean getKeepLoggedIn() {
    return keepLoggedIn;
  }

  public boolean hasLoadedTokenData() {
    LoadedTokenDataList data = getLoadedTokenDataList();
    return data != null && data.hasPermToken();
  }

  public boolean hasSessionToken() {
    LoadedTokenDataList token = getLoadedTokenDataList();
    return token != null && token.hasSoftToken();
  }

  public boolean hasReadOnlyToken() {
    LoadedTokenDataList loadedTokens = getLoadedTokenDataList();
    return loadedTokens != null && loadedTokens.hasTstToken();
  }

  /**
   * Identity only: other credentials with an empty login and password are not empty credentials.
   */
  public boolean isEmptyCredentials() {
    return this == EMPTY_CREDENTIALS;
  }

  @Override
  public String toString() {
    // Names appear decrypted only with debug logging, otherwise as their encrypted text, followed
    // by the token count.
    boolean debugMode = AuthenticationHandler.isDebugLogging();
    return "UserCredentials[m_login=" + (debugMode ? decryptLogin(login) : login)
        + (paper ? ";PAPER" : ";LIVE") + (StringUtils.isNotEmpty(paperUserName) ? ";m_paperUserName=" + (debugMode ? decryptLogin(paperUserName) : paperUserName) : "")
        + (StringUtils.isNotEmpty(userNameFromAlias) ? ";m_userNameFromAlias=" + (debugMode ? decryptLogin(userNameFromAlias) : userNameFromAlias) : "")
        + (loadedTokenData != null ? ";loadedTokenData=" + loadedTokenData.size() : "") + "]";
  }
}
