/*
 * Base for token accessors, supplying shared access to the app, controller, persistent storage and
 * keystore. It holds a single cache entry that pairs a stored record's hash with its ready-to-use
 * token. onLogin gates the subclass login step on the token-storage setting and clears tokens on
 * failure. produceToken generates a token through AuthenticationHandler and reports the outcome
 * via TokenCallback, while subclasses supply clearing, loading, login, the token name and the log
 * tag.
 */
package app.tst.access;

import app.login.UserCredentials;

import app.logging.EncryptedPayload;

import app.nav.ActivityDialogs;
import app.nav.AppFacade;

import android.app.Activity;
import android.util.Pair;

import atws.shared.app.AppPlatformInfo;
import atws.shared.app.BaseClient;
import atws.shared.auth.token.KeyStoreAccessor;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.TokenCodingUtil;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.Control;

import java.util.Date;

import utils.DateUtils2;
import utils.PrefixedLogger2;

public abstract class TokenAccessor {
  /**
   * getLogTag runs during field initialisation, before the subclass constructor, so an override
   * must not depend on the subclass's instance fields.
   */
  public final PrefixedLogger2 logger = new PrefixedLogger2(getLogTag());
  /**
   * first is the hashCode of the stored record, second the ready token; null means nothing is
   * cached.
   */
  public Pair<Integer, LoadedTokenData> cachedToken;

  public static BaseClient getApp() {
    return BaseClient.getInstance();
  }

  public static Control getController() {
    return Control.getInstance();
  }

  /**
   * Leading zero bytes are stripped from both arrays before embedding, and debug logging prints
   * only a placeholder, never the bytes.
   */
  public static byte[] buildSessionCoding(EncryptedPayload seed, EncryptedPayload token, PrefixedLogger2 logger) throws SessionCoding.CodingException {
    byte[] seedBytes = TokenCodingUtil.stripLeadingZeros(seed.toByteArray());
    byte[] tokenBytes = TokenCodingUtil.stripLeadingZeros(token.toByteArray());
    if (AuthenticationHandler.isDebugLogging()) {
      logger.debug("pc: <redacted>");
    }
    return SessionCoding.embedSessionBytes(seedBytes, tokenBytes);
  }

    public abstract void clearTokens();

    public void clearCachedToken() {
        cachedToken = null;
    }

    public KeyStoreAccessor getKeyStoreAccessor() {
        return getApp().getKeyStoreAccessor();
    }

    public static PersistentStorage getPersistentStorage() {
        return AppFacade.getPersistentStore();
    }

    /**
     * The default mode reads from persistence; getCachedToken answers only in UseCacheTokens mode.
     */
    public LoadedTokenData loadTokens() {
        return loadTokensMode(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    public abstract LoadedTokenData loadTokensMode(LoadedTokenDataList.ReadTokensMode tokensOptions);

    public PrefixedLogger2 getLogger() {
        return logger;
    }

    public void logDebug(String msg) {
        logger.log(msg, isDebugLogging());
    }

    public void logMessage(String msg, boolean debug) {
        logger.log(msg, debug);
    }

    public abstract String getLogTag();

    /**
     * Debug output is on when the handler's debug logging or white-label mode is enabled.
     */
    public boolean isDebugLogging() {
        return AuthenticationHandler.isDebugLogging() || AppPlatformInfo.isWhiteLabelEnabled();
    }

    public static Activity getCurrentActivity() {
        return ActivityDialogs.getCurrentActivity();
    }

    /**
     * Any failure in doLogin clears tokens, so a failed login leaves nothing stored.
     */
    public void onLogin(MobileAuthParams authParams) {
        if (getApp().isTokenStorageEnabled()) {
            try {
                doLogin(authParams);
            } catch (Throwable t) {
                getLogger().error("onLogin: failed to access", t);
                clearTokens();
            }
        } else {
            clearTokens();
        }
    }

    public abstract void doLogin(MobileAuthParams authParams);

    /**
     * Re-stores the record with its timestamp set by withCurrentTime and logs old and new times; a
     * missing storage only logs a warning.
     */
    public void syncTokenTimestamp(TokenStorage tokenStorage) {
        if (tokenStorage != null) {
            LoadedTokenData token = tokenStorage.getToken();
            try {
                LoadedTokenData tokenFromPersistence = token.withCurrentTime();
                tokenStorage.storeToken(tokenFromPersistence);

                logMessage(
                        String.format(
                                "token timestamp prolonged from \"%s\" to \"%s\"",
                                DateUtils2.formatTimestamp(new Date(token.getTimestamp())),
                                DateUtils2.formatTimestamp(new Date(tokenFromPersistence.getTimestamp()))
                        ), true
                );
            } catch (Throwable t) {
                getLogger().error("Failed to save tst key!", t);
            }
        } else {
            getLogger().warning(String.format("Failed to sync %s token, storage is not available", getTokenName()));
        }
    }

    /**
     * The seed is passed unchanged to the callback. Missing authorization bytes or an
     * IllegalStateException from generation are reported through onTokenError; other exceptions
     * propagate to the caller.
     */
    public void produceToken(EncryptedPayload seed, TokenCallback callback, XYZSessionTokenType tokenType) {
        XYZSessionToken authorization = AuthenticationHandler.getActiveToken();
        if ((authorization != null ? authorization.getEncodedBytes() : null) == null) {
            callback.onTokenError("Token produce requested while authorization data is missing!");
        } else {
            EncryptedPayload token;
            try {
                token = AuthenticationHandler.generateToken(getTokenName(), tokenType);
            } catch (IllegalStateException e) {
                callback.onTokenError(e.getMessage());
                return;
            }
            callback.onTokensProduced(token, seed, tokenType);
        }
    }

    /**
     * Both arguments must be non-null; otherwise the existing cache entry is left as it is.
     */
    public void cacheToken(LoadedTokenData readyToPcToken, LoadedTokenData keyToken) {

        if (readyToPcToken != null && keyToken != null) {
            cachedToken = new Pair<>(keyToken.hashCode(), readyToPcToken);
        }
    }

    public boolean isTokenAllowed(UserCredentials user) {
        return !UserCredentials.isRestricted(user) && !UserCredentials.isDemo(user);
    }

    public abstract String getTokenName();

    public void resetAuth() {
        clearTokens();
    }

    public interface TokenCallback {
        void onTokensProduced(EncryptedPayload token, EncryptedPayload seed, XYZSessionTokenType tokenType);

        void onTokenError(String error);
    }

    /**
     * For example, a cached hash of 42 and a keyToken hash of 42 in UseCacheTokens mode return the
     * cached token; any other mode or hash returns null.
     */
    public LoadedTokenData getCachedToken(LoadedTokenDataList.ReadTokensMode readTokensMode, LoadedTokenData keyToken) {
        return cachedToken != null && readTokensMode == LoadedTokenDataList.ReadTokensMode.UseCacheTokens && ((int) cachedToken.first == keyToken.hashCode()) ? cachedToken.second : null;
    }
}
