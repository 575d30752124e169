/*
 * Persists and restores a session token. saveStoredToken builds session-coding bytes from the
 * active authorization token and encrypts them through the keystore accessor. It writes them with
 * an expiry of now plus the lifetime into the ST storage view and caches the unencrypted copy.
 * loadTokensMode reads the stored record back, discarding expired ones, and uses the cache when it
 * matches the record, decrypting otherwise. clearTokens wipes both storage and cache, and every
 * save path is gated on login state and the token-storage setting.
 */
package app.tst.access;

import app.login.UserCredentials;

import app.logging.EncryptedPayload;

import session.Session;

import android.text.format.DateUtils;

import atws.shared.app.BaseClient;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedToken;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenHashing;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;
import control.Control;

import utils.PrefixedLogger2;

public class StTokenAccessor extends TokenAccessor {

  /**
   * 45 minutes gives getLifetimeMillis() = 45 × 60,000 = 2,700,000 ms; the same value appears in
   * the auth dialog text.
   */
  public static int tokenLifetimeMinutes = 45;
  public static String logTag = "ST: ";
  public final PrefixedLogger2 logger6;

  /**
   * With the feature switch on, only zenith tokens qualify, otherwise only soft ones; a
   * non-qualifying token makes saveStoredToken clear the stored tokens.
   */
  public static boolean isStoredTokenType(XYZSessionToken seed) {
    boolean switchTst = AllowedFeatures.isAlwaysDisabled();
    XYZSessionTokenType type = seed.getTokenType();
    return switchTst ? type.isZenith() : type.isSoft();
  }

  public static long getLifetimeMillis() {
    // The int is widened to long by the multiplication with a long constant.
    return tokenLifetimeMinutes * DateUtils.MINUTE_IN_MILLIS;
  }

  /**
   * Whether the stored token stands for the running login; false once the login flags were reset
   * after the connection was dropped.
   */
  public volatile boolean active;

  public void setActive(boolean active) {
    this.active = active;
  }

  public StTokenAccessor() {
    logger6 = new PrefixedLogger2(getLogTag());
  }

  /**
   * Null when no persistent storage exists; storeToken on a null result in saveStoredToken ends in
   * its catch and is logged.
   */
  public final TokenStorage getPersistentItem() {
    PersistentStorage ps = TokenAccessor.getPersistentStorage();
    return ps != null ? ps.getStStorageView() : null;
  }

  /**
   * The stored timestamp is the expiry written at save time. Saved at T, the token is valid until
   * T + 2,700,000 ms, after which it reads as absent and, with invalidate set, is removed. It
   * always returns null when storing tokens is disabled in config.
   */
  public final LoadedTokenData loadValidToken(boolean invalidate) {
    if (!ConfigStorage.instance.isStoreTokenEnabled()) {
      return null;
    }

    LoadedTokenData loadedTokenData = null;

    TokenStorage tokenStorage = getPersistentItem();
    if (tokenStorage != null && tokenStorage.hasValidToken()) {
      LoadedTokenData token = tokenStorage.getToken();
      boolean invalid = token.getTimestamp() < System.currentTimeMillis();
      if (invalid && invalidate) {
        tokenStorage.clearToken();
      }
      if (!invalid) {
        loadedTokenData = token;
      }
    }

    return loadedTokenData;
  }

  public boolean hasValidToken() {
    return loadValidToken(false) != null;
  }

  /**
   * Goes through the full save path with atStartUp true, so keys are reset rather than the
   * lifetime updated.
   */
  public void refreshStoredToken() {
    saveTokenIfLoggedIn(true);
  }

  public final void saveStoredToken(boolean atStartUp) {
    XYZSessionToken fromAuthorization = AuthenticationHandler.getActiveToken();
    if (fromAuthorization == null) {
      String msg = "saveStKey failed due 'K' isn't available.";
      logger6.warning(msg);
    } else if (!StTokenAccessor.isStoredTokenType(fromAuthorization)) {
      String msg = String.format("saveStKey failed due current 'K' is %s", fromAuthorization.getTokenType());
      logger6.log(msg, true);
      clearTokens();
    } else {
      BaseClient client = BaseClient.getInstance();
      EncryptedToken tokenReady = null;
      byte[] sessionToken = null;
      XYZSessionTokenType tokenType = fromAuthorization.getTokenType();
      String label = "";
      try {
        EncryptedPayload token = fromAuthorization.getEncodedBytes();
        // The active token's own encoded bytes serve as the seed, combined with the current key.
        sessionToken = buildSessionCoding(token, AuthenticationHandler.getCurrentKey(), logger6);
        label = TokenHashing.computeLabel(token);
      } catch (Throwable t) {
        String msgBuild = String.format("saveStKey failed due broken store-token producing ", fromAuthorization.describe());
        logger6.error(msgBuild, t);
      }
      if (sessionToken != null) {
        tokenReady = getKeyStoreAccessor().encrypt(sessionToken, tokenType);
      }
      if (tokenReady != null) {
        TokenByteData tokenData = new TokenByteData(tokenReady.getData(), TokenByteData.ENCRYPTION.STORAGE);
        // This expiry is both pushed to the handler and stored, which is what loadValidToken
        // compares against.
        long expiration = System.currentTimeMillis() + getLifetimeMillis();
        if (atStartUp) {
          AuthenticationHandler.resetKeys2();
        } else {
          AuthenticationHandler.updateLifetime(expiration);
        }

        long flags = fromAuthorization.getFlags();
        // the stored token is saved without the K-token flag bit
        if (XYZSessionToken.hasKTokenFlag(flags)) {
          flags ^= 16;
        }
        LoadedTokenData loadedEntity;
        // Zenith records also carry the region of the session's soft-token entry; it stays null
        // without a session, credentials or entry.
        if (tokenType.isZenith()) {
          String region = null;
          Session session = client.getSession();
          UserCredentials user = session != null ? session.getCredentials() : null;
          LoadedTokenData zenithEntity = user != null ? user.getLoadedTokenDataList().getSoftToken() : null;
          if (zenithEntity != null) {
            region = zenithEntity.getRegion();
          }
          loadedEntity = new LoadedTokenData(client.getClientId(), tokenData, tokenType, expiration, flags, label, region);
        } else {
          loadedEntity = new LoadedTokenData(client.getClientId(), tokenData, tokenType, expiration, flags, label);
        }

        try {
          getPersistentItem().storeToken(loadedEntity);

          if (logger6.isDebugEnabled()) {
            String msgSave = String.format("saveStKey \"%s\" was saved into persistence item \"%s\"", fromAuthorization.describe(), loadedEntity);
            logger6.debug(msgSave);
          }
          // The cache holds the raw session-coding bytes marked PC_READY, keyed by the stored
          // record's hash, so a later load of the same record skips keystore decryption.
          TokenByteData forCache = new TokenByteData(sessionToken, TokenByteData.ENCRYPTION.PC_READY);
          LoadedTokenData loadedToken = new LoadedTokenData(client.getClientId(), forCache, tokenType, expiration, flags, label);
          cacheToken(loadedToken, loadedEntity);
        } catch (Throwable t) {
          String msgSaveError = "saveStKey failed to save \"K\"=" + fromAuthorization.describe();
          logger6.error(msgSaveError, t);
        }
      } else {
        String msgEncrypt = "saveStKey failed to save \"K\"=" + fromAuthorization.describe();
        clearTokens();
        logger6.warning(msgEncrypt);
      }
    }
  }

  /**
   * Does nothing when not logged in; when token storage is disabled it clears instead of saving.
   */
  public void saveTokenIfLoggedIn(boolean atStartUp) {
    if (Control.getInstance().isLoggedIn()) {
      if (BaseClient.getInstance().isTokenStorageEnabled()) {
        saveStoredToken(atStartUp);
      } else {
        clearTokens();
      }
    }
  }

  @Override
  public void clearTokens() {
    // The log line is written only when storage exists, but the cache is cleared in every case.
    TokenStorage storage = getPersistentItem();
    if (storage != null) {
      storage.clearToken();
      getLogger().log("StAccessController.clearTokenData", true);
    }
    clearCachedToken();
  }

  @Override
  public LoadedTokenData loadTokensMode(LoadedTokenDataList.ReadTokensMode tokensOptions) {
    // Passing true removes an expired record from storage while loading.
    LoadedTokenData sourceToken = loadValidToken(true),
            loaded = null;
    if (sourceToken == null) {
      return loaded;
    }
    // A cache hit needs UseCacheTokens mode and a hash equal to this stored record's.
    loaded = getCachedToken(tokensOptions, sourceToken);
    if (loaded != null) {
      return loaded;
    }
    EncryptedToken token = null;
    try {
      // A decryption failure is logged and treated as having no token.
      token = getKeyStoreAccessor().decrypt(sourceToken.getEncryptionType(), sourceToken.getType());
    } catch (Throwable t) {
      String msgLoad = "loadInitialTokenData failed to decrypt" + sourceToken;
      logger6.error(msgLoad, t);
    }
    if (token == null) {
      return loaded;
    }
    TokenByteData readyToPcToken = new TokenByteData(token.getData(), TokenByteData.ENCRYPTION.PC_READY);
    // Keeps the stored record's metadata, region included, and swaps in the decrypted bytes.
    loaded = new LoadedTokenData(
            sourceToken.getDecryptedId(),
            readyToPcToken,
            sourceToken.getType(),
            sourceToken.getTimestamp(),
            sourceToken.getFlags(),
            sourceToken.getLabel(),
            sourceToken.getRegion()
    );
    if (logger6.isDebugEnabled()) {
      String msgRetrieve = String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", loaded);
      logger6.debug(msgRetrieve);
    }
    cacheToken(loaded, sourceToken);
    return loaded;
  }

  @Override
  public String getTokenName() {
    return "";
  }

  @Override
  public void doLogin(MobileAuthParams authParams) {
  }

  @Override
  public String getLogTag() {
    return logTag;
  }
}
