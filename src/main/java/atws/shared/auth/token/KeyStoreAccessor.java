/*
 * Maps session token types to keystore aliases and encrypts or decrypts token bytes with the key
 * stored under that alias, using the KeyStoreAccessor2 helpers. If native encryption fails and the
 * token type allows it, the bytes are Base64-encoded and encrypted with FallbackCipher and the
 * configured key. EncryptedToken records which route was taken, so decrypt takes the matching path
 * back. The TelemetryBase hooks cast their Object token to XYZSessionTokenType and pass it to the
 * typed methods.
 */
package atws.shared.auth.token;

import common.FallbackCipher;
import app.logging.StringUtils;
import common.TelemetryBase;

import app.nav.AppFacade;

import android.content.Context;
import android.util.Base64;

import app.keystore.AliasProvider;
import app.keystore.KeyStoreAccessor2;

import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ChartPreferencesHolder;

import com.connection.auth2.EncryptedToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.auth2.FarmState;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import logging.TagLogger;

import app.tst.access.TstAccessController;

import timing.AppState;
import timing.TimingLogger;

import utils.ConfigHolder;
import utils.DateUtils2;

public class KeyStoreAccessor extends KeyStoreAccessor2 implements TelemetryBase {

    /**
     * Runs only once the config is loaded. An empty or unknown stored alias leaves the base
     * class's aliasProvider unchanged.
     */
    public KeyStoreAccessor() {
        if (ConfigHolder.getInstance().isLoaded()) {
            String storedAlias = ChartPreferencesHolder.instance.getStoredAlias();
            STORE_KEY_ALIAS preferredAlias = STORE_KEY_ALIAS.fromAlias(storedAlias);
            if (preferredAlias != null) {
                aliasProvider = preferredAlias;
            }
        }
    }

    /**
     * Six token types share the common alias and the two TST types share the TST alias. Any other
     * value, including null, logs a warning and returns null.
     */
    public static String getAliasForToken(XYZSessionTokenType token, app.logging.Logger log) {
        if (token == XYZSessionTokenType.NONE || token == XYZSessionTokenType.K_IN_MEMORY ||
                token == XYZSessionTokenType.SOFT_TOKEN || token == XYZSessionTokenType.PERM_TOKEN ||
                token == XYZSessionTokenType.SST_TOKEN || token == XYZSessionTokenType.ZENITH_KEY) {

            return STORE_KEY_ALIAS.COMMON_NONE_EXPIRED_KEY_STORE_ALIAS.alias();
        } else if (token == XYZSessionTokenType.TST_TOKEN || token == XYZSessionTokenType.TST_PIN_TOKEN) {
            String alias = STORE_KEY_ALIAS.FINGERPRINT_TST_KEY_STORE_ALIAS.alias();
            return alias;
        }
        log.warn("Failed to provide keystore alias for token:" + token);
        return null;
    }

    public void initialize(Context context) {
        // The NONE type maps to the common alias, so this creates the default key.
        ensureKeyExists(XYZSessionTokenType.NONE, context);
    }

    @Override
    public TimingLogger createLogger() {
        return new TagLogger("KeyStoreAccessor");
    }

    public String getAlias(XYZSessionTokenType key) {
        return getAliasForToken(key, getLogger());
    }

    /** The key pair entry kept for the token type; null when there is none. */
    public KeyStore.PrivateKeyEntry getKeyEntry(XYZSessionTokenType key) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        return getKeyEntry(getAlias(key));
    }

    /**
     * Only TST_TOKEN expires, at now plus the maximum token age; TST_PIN_TOKEN and every other
     * type return 0. Example: now 1,000,000 ms and a maximum age of 60,000 ms give 1,060,000.
     */
    public long getExpiryTime(XYZSessionTokenType key) {
        return key == XYZSessionTokenType.TST_TOKEN ?
                System.currentTimeMillis() + TstAccessController.maxTokenAgeMillis :
                0;
    }

    /**
     * A null token is ignored. Tokens are cleared only when the platform is started, for the farm
     * state whose id equals the token's id.
     */
    public void clearToken(XYZSessionTokenType token) {
        if (token == null) {
            return;
        }
        BaseTwsPlatform twsPlatform = BaseTwsPlatform.getInstance();
        if (twsPlatform != null && twsPlatform.isStarted()) {
            BaseClient.getInstance().clearAvailableTokens(FarmState.fromId(token.id()), true);
        }
    }

    @Override
    public EncryptedToken encrypt(byte[] dataIn, XYZSessionTokenType key) {
        // The key is made sure to exist before each encryption, so the first use of an alias
        // creates it.
        ensureKeyExists(key, AppFacade.getPlatformAccess().getApp().getApplicationContext());
        EncryptedToken dataOut = null;
        try {
            // Any Throwable is logged and leaves dataOut null, so the fallback below can still
            // run.
            dataOut = EncryptedToken.createNative(encryptWithAlias(key, dataIn));
        } catch (Throwable e) {
            getLogger().error(String.format(".encryptData failed to encrypt data by key=%s", key), e);
        }
        if (dataOut == null && key.isFallbackEncryptionAllowed()) {
            try {
                // The bytes become Base64 text because FallbackCipher works on a String. decrypt
                // undoes this in reverse order: cipher, then UTF-8 bytes, then Base64 decoding.
                byte[] base64 = Base64.encode(dataIn, Base64.DEFAULT);
                dataOut = EncryptedToken.createFallback(FallbackCipher.encrypt(new String(base64, "UTF-8"), ConfigHolder.getInstance().getEncryptionKey().getBytes()));
                getLogger().info(String.format(".encryptData %s encrypted by fallback case", key));
            } catch (Throwable e) {
                getLogger().error(String.format(".encryptData failed to fallback-encrypt data by key=%s", key), e);
            }
        }
        // The main-thread check runs after the work and only logs a stack trace; it does not block
        // the call.
        if (AppState.isMainThread()) {
            getLogger().error(".encryptData in main thread!", new Exception("KeyStoreAccessorInMainThread"));
        }
        // Null when native encryption failed and the fallback was not allowed or also failed.
        return dataOut;
    }

    @Override
    public EncryptedToken decrypt(EncryptedToken dataIn, XYZSessionTokenType key) {
        byte[] dataOut = null;
        // The route recorded at encryption time picks the path: createNative data goes back
        // through the keystore, and createFallback data goes through FallbackCipher.
        if (dataIn.isNativeApi()) {
            try {
                dataOut = decryptWithAlias(key, dataIn.getData());
            } catch (Exception e) {
                getLogger().error(String.format(".decryptData Failed to decrypt dataIn by key=%s", key), e);

            }
        } else {
            // fallback case
            try {
                dataOut = Base64.decode(FallbackCipher.decrypt(dataIn.getData(), ConfigHolder.getInstance().getEncryptionKey().getBytes()).getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Throwable e) {
                getLogger().warn(String.format(".decryptData failed to fallback-decrypt data by key=%s", key));
            }
        }
        EncryptedToken out = null;
        // Null when either path failed. Otherwise the output bytes are wrapped with the input's
        // encryption value.
        if (dataOut != null) {
            out = new EncryptedToken(dataOut, dataIn.getEncryption());
        }
        if (AppState.isMainThread()) {
            getLogger().error(".decryptData in main thread!", new Exception("KeyStoreAccessorInMainThread"));
        }
        return out;
    }

    @Override
    public void logError(String message, Throwable ex) {
        getLogger().error(message, ex);
    }

    @Override
    public String formatDate(Date date) {
        return DateUtils2.formatTimestamp(date);
    }

    /**
     * This hook and the expiry and removal hooks below cast their argument, so any other type
     * throws ClassCastException.
     */
    @Override
    public String aliasOf(Object token) {
        return getAlias((XYZSessionTokenType) token);
    }

    @Override
    public boolean isVerboseLogging() {
        return com.connection.auth2.AuthenticationHandler.isDebugLogging();
    }

    @Override
    public long getExpiryMillis(Object token) {
        return getExpiryTime((XYZSessionTokenType) token);
    }

    @Override
    public void removeKey(Object token) {
        clearToken((XYZSessionTokenType) token);
    }

    /**
     * The default key is the NONE type, which is stored under the common alias.
     */
    public EncryptedToken decryptWithDefaultKey(EncryptedToken data) {
        return decrypt(data, XYZSessionTokenType.NONE);
    }

    public EncryptedToken encryptWithDefaultKey(byte[] data) {
        return encrypt(data, XYZSessionTokenType.NONE);
    }

    /**
     * Each constant holds its keystore alias string, which is what alias() and toString() return
     * instead of the constant name.
     */
    public enum STORE_KEY_ALIAS implements AliasProvider {
        FINGERPRINT_TST_KEY_STORE_ALIAS("TST"),
        COMMON_NONE_EXPIRED_KEY_STORE_ALIAS("COMMON_NONE_EXPIRED_KEY");
        private final String m_alias;

        STORE_KEY_ALIAS(String alias) {
            m_alias = alias;
        }

        public static STORE_KEY_ALIAS fromAlias(String alias) {
            return findByAlias(alias);
        }

        /**
         * Null or empty input gives null; otherwise it takes the first constant whose alias is
         * equal, for example "TST" gives FINGERPRINT_TST_KEY_STORE_ALIAS.
         */
        private static STORE_KEY_ALIAS findByAlias(String alias) {
            if (StringUtils.isEmpty(alias)) {
                return null;
            }
            for (STORE_KEY_ALIAS v : values()) {
                if (StringUtils.equals(v.m_alias, alias)) {
                    return v;
                }
            }
            return null;
        }

        @Override
        public String alias() {
            return m_alias;
        }

        @Override
        public String toString() {
            return m_alias;
        }
    }
}
