/*
 * Manages the persistent read-only token ("PST"): producing it from the current soft-token key,
 * encrypting and storing it, loading it back with a cache, and erasing it when login rules forbid
 * it. ActivityCallback links token production to an activity. It shows progress dialog 45 while
 * working and error dialog 46 on failure, after putting the error text in m_dialogMessage, which
 * getDialogMessage returns. The usual path is runReadOnlyWith, then requestAccess when no valid
 * token is stored, then produceToken on the worker, then onTokensProduced, which saves through
 * saveTokenData and then runs the success action. doLogin decides at login whether to keep, erase
 * or regenerate the stored token.
 */
package atws.shared.app;

import app.tst.access.TokenAccessor;

import resources.StringResources;

import app.logging.EncryptedPayload;
import app.logging.StringUtils;

import app.login.UserCredentials;

import app.nav.AppFacade;

import app.resources.StringIds;

import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedToken;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenHashing;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.Control;

import session.Session;

import utils.LabeledValue;
import utils.PrefixedLogger2;

import android.app.Activity;

import java.security.InvalidParameterException;

public class ReadOnlyAccessController extends TokenAccessor {

    /**
     * Compared with the controller's mode in doLogin; for example, a mode of 1 counts as paper.
     */
    public static final Integer PAPER_MODE = 1;
    public static final Integer LIVE_MODE = 2;
    /**
     * Written by showError just before dialog 46 is shown, so the dialog can read the title and
     * reason through getDialogMessage.
     */
    public LabeledValue m_dialogMessage;

    /**
     * The activity may be null; every method that calls it directly is reached only after a null
     * check, or from a Runnable posted through that activity.
     */
    public class ActivityCallback implements TokenCallback {
        public final Runnable m_successCallback;
        public final Activity m_activity;

        public ActivityCallback(Runnable successCallback, Activity activity) {
            m_successCallback = successCallback;
            m_activity = activity;
        }

        @Override
        public void onTokensProduced( EncryptedPayload tokenData, EncryptedPayload oneRealTimeContext, XYZSessionTokenType tokenType) {
            // The progress dialog is dismissed first so that it closes on both the success path
            // and the error path.
            if (m_activity != null) {
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                    }
                });
            }
            // A token with no accompanying context is treated as a failure: state is cleared and
            // the error dialog is shown.
            if (oneRealTimeContext == null) {
                String msg = "Read Only access arrived, while auth pc data is missing!";
                onTokenError(msg);
                return;
            }
            // The context is installed as the current key before saving, so later calls to
            // getCurrentKey see it.
            AuthenticationHandler.replaceKey(oneRealTimeContext);
            try {
                saveTokenData(tokenData, oneRealTimeContext);
                // Runs after saveTokenData returns without throwing, including when it refused to
                // store and returned null.
                if (m_successCallback != null) {
                    m_successCallback.run();
                }
            } catch (SessionCoding.CodingException e) {
                getLogger().logError("pst fail", e);
                onTokenError("pst fail");
            } catch (InvalidParameterException e) {
                getLogger().logError("pst fail", e);
                onTokenError("pst fail");
            }
        }

        // 45 is the progress dialog id
        public final void dismissProgressDialog() {
            m_activity.removeDialog(45);
        }

        public final void showProgressDialog() {
            m_activity.showDialog(45);
        }

        @Override
        public void onTokenError(final String reason) {
            getLogger().logWarning("RO failed: " + reason);
            // Erases the stored permanent token and the client token list, so a failed attempt
            // leaves no partial token behind.
            clearTokenState();
            if (m_activity != null) {
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showError(reason);
                    }
                });
            }
        }

        public final void produceTokenOnUi() {
            produceToken(this);
        }

        // 46 is the error dialog id
        public final void showError(String reason) {
            // Removes the progress dialog so it does not stay under the error dialog.
            m_activity.removeDialog(45);
            m_dialogMessage = new LabeledValue(StringResources.getString(StringIds.read_only_failure_title), reason);
            m_activity.showDialog(46);
        }

        public void requestAccess() {
            if (m_activity != null) {
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressDialog();
                    }
                });
            }
            // Production runs on the worker subsystem when one exists. Otherwise it runs on the
            // calling thread, while the progress dialog is still only posted to the UI thread.
            WorkerSubsystem workerSubsystem = WorkerSubsystem.getInstance();
            if (workerSubsystem != null) {
                workerSubsystem.post(new Runnable() {
                    public void run() {
                        produceTokenOnUi();
                    }
                });
            } else {
                produceToken(this);
            }
        }

    }

    /**
     * Clears both the stored PST and the client's token list.
     */
    public static void clearPersistence() {
        getPersistence().clearToken();
        BaseClient.getInstance().clearTokenList();
    }

    public LabeledValue getDialogMessage() {
        return m_dialogMessage;
    }

    public void reportFailure(String reason) {
        // A callback with no success action sends the failure down the normal path: state is
        // cleared and the error dialog opens on the current activity.
        new ActivityCallback(null, getCurrentActivity()).onTokenError(reason);
    }

    public final void saveB2fro(final AuthProcessor authProcessor) {
        logMessage("On B2FRO click processing!", true);
        // The key is read before perform() runs and is the one used to build the stored token.
        EncryptedPayload key = AuthenticationHandler.getCurrentKey();
        EncryptedPayload performResult = authProcessor.perform();
        if (performResult == null) {
            getLogger().logWarning("B2FRO failed to generate!");
        } else {
            try {
                byte[] tokenData = saveTokenData(performResult, key);
                // The credentials receive whatever saveTokenData returned, which is null when
                // storing was refused. Exceptions are logged and not passed on.
                getApp().updateUserCredentials(tokenData);
            } catch (Exception e) {
                getLogger().logError("Failed to save B2FRO!", e);
            }
        }
    }

    public void scheduleB2froSave(final AuthProcessor authProcessor) {
        WorkerSubsystem workerSubsystem = WorkerSubsystem.getInstance();
        // Without a worker subsystem the save is skipped with no log entry.
        if (workerSubsystem == null) {
            return;
        }
        workerSubsystem.post(new Runnable() {
            @Override
            public void run() {
                saveB2fro(authProcessor);
            }
        });
    }

    public final void produceToken(TokenCallback callback) {
        // Needs soft-token authentication and a current key; if either is missing, the callback's
        // onTokenError gets the reason. Otherwise the work goes to the inherited producer with the
        // PERM_TOKEN type.
        if (AuthenticationHandler.isSoftTokenActive()) {
            EncryptedPayload pc = AuthenticationHandler.getCurrentKey();
            if (pc == null) {
                callback.onTokenError("PST production failed: pc data is missing");
            } else {
                produceToken(pc, callback, getPermTokenType());
            }
        } else {
            callback.onTokenError("PST production requires soft token authentication");
        }
    }

    /**
     * Null means paper mode is not allowed, so callers can't tell paper from live.
     */
    public Integer getCurrentMode() {
        if (!getApp().isPaperAllowed()) {
            return null;
        } else {
            return getController().getMode();
        }
    }

    public boolean hasActiveSession() {
        PersistentStorage persistentStorage = getPersistentStorage();
        // True only when storage exists and holds a personal key.
        return persistentStorage != null && persistentStorage.hasPersonalKey();
    }

    public void runReadOnly(Runnable readonlyCallback) {
        runReadOnlyWith(readonlyCallback, getCurrentActivity());
    }

    public void runReadOnlyWith(Runnable readOnlyCallback, Activity activity) {
        ActivityCallback callback = new ActivityCallback(readOnlyCallback, activity);
        EncryptedPayload currentTokenData = AuthenticationHandler.getCurrentKey();
        // Three cases: no current key reports an error; no valid stored token starts a new
        // request; a valid token runs the action at once. A valid-token check followed by a null
        // getToken runs nothing and reports nothing.
        if (currentTokenData == null) {
            callback.onTokenError("Read only access requested, while auth data is missing!");
        } else {
            if (!getPersistence().hasValidToken()) {
                callback.requestAccess();
            } else {
                LoadedTokenData token = getPersistence().getToken();
                if (token != null && readOnlyCallback != null) {
                    readOnlyCallback.run();
                }
            }
        }
    }

    public final byte[] saveTokenData(EncryptedPayload data, EncryptedPayload key) throws SessionCoding.CodingException {
        Session session = getApp().getSession();
        UserCredentials currentAuthorization = session != null ? session.getCredentials() : null;

        // Refused credentials, such as paper trading or a shared demo user, wipe any earlier
        // permanent data. The method then returns null without storing.
        if (!isTokenAllowed(currentAuthorization)) {
            getPersistentStorage().clearPermanent();

            if(UserCredentials.isPaperTradingActive(currentAuthorization)) {
                getLogger().logMessage("mapProdToPaper-ReadOnlyAccessController: Ignored to save Permanent token/pc due PROD login with PAPER mode", true);
            }
            else if(UserCredentials.isDemo(currentAuthorization)) {
                getLogger().logMessage("modDemoUser-ReadOnlyAccessController: Ignored to save Permanent token/pc due login with SHARED DEMO user", true);
            }

            return null;
        }

        boolean isReadOnlyAccountRestricted = Control.getInstance().isPstRestricted();
        // A PST restricted on the server also wipes stored data, unless the client is in the
        // read-only demo case.
        if(isReadOnlyAccountRestricted && !BaseClient.isReadOnlyDemo()) {
            getPersistentStorage().clearPermanent();
            BaseClient.logAccountStatus("ReadOnlyAccessController.savePst: PST is restricted due:");
            return null;
        }

        byte[] sessionCoding = null;
        String msg = XYZSessionToken.maskedToken(data);
        PrefixedLogger2 logger = getLogger();
        try {
            sessionCoding = buildSessionCoding(data, key, logger);
            String persistentKey = BaseClient.getInstance().getUsername();
            // The label is the hash of the raw token, so the stored entry can be matched to the
            // token without keeping the token in clear.
            LoadedTokenData token = createPersistentToken(sessionCoding, persistentKey, TokenHashing.hash(data));
            if (token != null) {
                getPersistence().storeToken(token);
                ConfigStorage.instance.setRoUname(persistentKey);
                logger.logInfo(String.format("savePstKey:Latest pst saved \"%s\" into persistence item \"%s\"", msg, token));
            } else {
                // createPersistentToken returns null only for a null coding; the cached and stored
                // tokens are then dropped too.
                clearTokens();
            }
        } catch (SessionCoding.CodingException e) {
            logger.logError("saveStKey:Failed due broken store-token producing " + msg, e);
        } catch (Throwable e) {
            logger.logError("savePstKey:Failed to save \"PST\"=" + msg, e);
        }
        // Errors are logged, not thrown. The coding is returned whenever it was built, even if a
        // later step failed, and null when building failed.
        return sessionCoding;
    }

    public void applyAccountSettings(UserCredentials user) {
        // Tokens are removed from the credentials before the app applies them.
        user.clearTokens();
        getApp().applyAuthorization(user);
    }

    public static TokenStorage getPersistence() {
        return getPersistentStorage().getPstStorageView();
    }

    /**
     * Unlike clearTokens, this resets rather than clears permanent storage, leaves the cached
     * token in place, and also empties the client token list.
     */
    public static void clearTokenState() {
        PersistentStorage persistentStorage = getPersistentStorage();
        if (persistentStorage != null) {
            persistentStorage.resetPermanent();
        }
        BaseClient.getInstance().clearTokenList();
    }

    @Override
    public void clearTokens() {
        SharedPersistentStorage persistentStorage = SharedPersistentStorage.getInstance();
        if (persistentStorage != null) {
            persistentStorage.clearPermanent();
        }
        getLogger().logMessage("ReadOnlyAccessController.clearTokenData", true);
        clearCachedToken();
    }

    @Override
    public LoadedTokenData loadTokensMode( LoadedTokenDataList.ReadTokensMode readTokensMode) {
        TokenStorage persistence = getPersistence();
        // The cache is checked after validity, so a stored token that became invalid is never
        // served from the cache.
        if (!persistence.hasValidToken()) {
            logMessage("ReadOnlyAccessController.loadInitialTokenData: Key data is missing", true);
            return null;
        }
        LoadedTokenData persistentToken = persistence.getToken();
        LoadedTokenData cached = getCachedToken(readTokensMode, persistentToken);
        if (cached != null) {
            return cached;
        }

        EncryptedToken decryptedData = null;
        PrefixedLogger2 logger = getLogger();
        try {
            // A decryption failure is logged and leaves the result null. That null is then cached
            // together with the persistent token.
            decryptedData = getKeyStoreAccessor().decrypt(persistentToken.getEncryptionType(), persistentToken.getType());
        } catch (Throwable t) {
            logger.logError("loadInitialTokenData failed to decrypt" + persistentToken, t);
        }

        LoadedTokenData result = null;
        if (decryptedData != null) {
            // The decrypted bytes are marked PC_READY, while the id, type, timestamp, flags and
            // label are copied from the stored entry.
            TokenByteData tokenByteData = new TokenByteData(decryptedData.getData(), TokenByteData.ENCRYPTION.PC_READY);
            result = new LoadedTokenData(persistentToken.getDecryptedId(), tokenByteData, persistentToken.getType(), persistentToken.getTimestamp(), persistentToken.getFlags(),
                                         persistentToken.getLabel());
            if (logger.isDebugEnabled()) {
                logger.logInfo(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", result));
            }
        }
        cacheToken(result, persistentToken);
        return result;
    }

    @Override
    public String getLogTag() {
        return "PST: ";
    }

    @Override
    public void doLogin( MobileAuthParams authParams) {
        // Login work goes on only for a read-only demo client whose mode is not PAPER_MODE, such
        // as mode 2 (LIVE_MODE). Any other case clears all token state and returns.
        boolean readOnlyDemoCase = BaseClient.isReadOnlyDemo() && !StringUtils.isEqual(PAPER_MODE, getController().getMode());
        if (!readOnlyDemoCase) {
            getLogger().logMessage("ReadOnlyAccessController:onPaidLoggedIn: Read-Only(PST) has been restricted on server side.", true);
            clearTokenState();
            return;
        }
        // The pending-login flag is sticky. Once it is set, later logins count as having an active
        // session even without a personal key.
        boolean hasActiveSession = hasActiveSession() || ConfigStorage.instance.isPendingLoginFlag();
        if (hasActiveSession) {
            ConfigStorage.instance.setPendingLoginFlag(true);
        }
        Session session = AppFacade.getInstance().getSession();
        boolean prevActiveMode = session != null && UserCredentials.isPaperTradingActive(session.getCredentials());
        // When paper trading was active in the previous session, stored permanent data is wiped.
        // Otherwise a paid login with soft-token authentication regenerates and saves a fresh PST,
        // and a failure clears the token state.
        if (hasActiveSession || prevActiveMode) {
            if (prevActiveMode) {
                getPersistentStorage().clearPermanent();
            } else {
                boolean paid = authParams != null && authParams.isPaidLogin();
                if (paid && AuthenticationHandler.isSoftTokenActive()) { // If paid and soft-token active then regenerating the PST.
                    produceToken(new TokenCallback() {
                        @Override
                        public void onTokensProduced( EncryptedPayload tokenData, EncryptedPayload oneRealTimeContext, XYZSessionTokenType tokenType) {
                            try {
                                saveTokenData(tokenData, oneRealTimeContext);
                                getLogger().logMessage("ReadOnlyAccessController.onPaidLoggedIn: PST was regenerated successfully", true);
                            } catch (SessionCoding.CodingException e) {
                                onTokenError(e.getMessage());
                            }
                        }

                        @Override
                        public void onTokenError(String reason) {
                            clearTokenState();
                            getLogger().logWarning(reason);
                        }
                    });
                }
            }
        }
    }

    @Override
    public String getTokenName() {
        return TokenHashing.getAlgorithmName();
    }

    public LoadedTokenData createPersistentToken(byte[] sessionCoding, String activeUserName, String label) {
        LoadedTokenData newTokenData = null;
        // A null coding gives a null result. Otherwise the coding is encrypted as PERM_TOKEN,
        // stamped with the current time, and given flag 4 when fallback encryption was used or 0
        // otherwise.
        if (sessionCoding != null) {
            XYZSessionTokenType roTokenType = getPermTokenType();
            EncryptedToken encryptedToken = getKeyStoreAccessor().encrypt(sessionCoding, roTokenType);
            TokenByteData storeToken = new TokenByteData(encryptedToken.getData(), TokenByteData.ENCRYPTION.STORAGE);
            newTokenData = new LoadedTokenData(activeUserName, storeToken, roTokenType, System.currentTimeMillis(), encryptedToken.isFallback() ? 4 : 0, label);
        }
        return newTokenData;
    }

    public final XYZSessionTokenType getPermTokenType() {
        return XYZSessionTokenType.PERM_TOKEN;
    }

}
