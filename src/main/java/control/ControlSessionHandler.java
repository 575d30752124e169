/*
 * Bridges the generic login processor callbacks to one Control instance, forwarding most
 * authentication events to the AuthController that Control returns. A login attempt starts in
 * sendLoginRequest, which builds the login message with optional short token hashes. When the
 * server answers, processLoginMessage builds a LoginTask and installs the new account allocation
 * through prepareAccountSelection. If the previously selected account is present, the task is
 * applied at once; otherwise it waits on a 1500 ms snooze timer, or onAllocationUpdate cancels the
 * timer and applies it early once that account arrives. The snoozeTimer and pendingLogin fields
 * carry that shared state, and clearSnooze resets it.
 */
package control;

import login.AuthController;
import login.ColorScheme;
import app.login.LoginProcessor;
import login.LoginResponse;
import login.LoginSettings;
import login.ReadOnlyListener;
import app.login.UserCredentials;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import app.fix.AlertMessage;

import app.xml.tags.AlertFieldIds;

import fix.session.FixMessageBase;

import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.ChartPanel;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.SwtkTokenInfoHolder;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.FarmState;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.OtpProcessor;
import com.connection.auth2.PasskeyProcessor;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.ShortTokenHashes;
import com.connection.auth2.TokenHashing;
import com.connection.auth2.TokenSelectProcessor;
import com.connection.auth2.TokenSource;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.auth2.AuthenticationHandler2.AuthConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import utils.AppFacade;
import utils.CommonUtils2;
import utils.DeviceInfo;

import app.logging.LogEntry;
import app.logging.StringUtils;

import app.auth.AuthToken;

import branding.Branding;

import market.Region;

import network.MessageCallback;

/**
 * Holds no state of its own beyond the Control it serves, the credentials it reports, and the
 * snooze timer and pending task of the current login.
 */
public class ControlSessionHandler extends LoginProcessor {
    /**
     * Target of almost every call; all session, account and logger state is read and written
     * through static Control accessors that take this instance.
     */
    private final Control control;
    /**
     * Mutated during login: the paper user name and the secondary login are written here when the
     * login response supplies them.
     */
    private final UserCredentials credentials;
    /**
     * Non-null only while a login is waiting for its previously selected account;
     * processLoginMessage and clearSnooze cancel it and set it back to null.
     */
    public Timer snoozeTimer;
    /**
     * Task of the latest login response; onAllocationUpdate uses it to apply a snoozed login
     * early, and clearSnooze drops it once the login has been applied.
     */
    public LoginTask pendingLogin;

    public ControlSessionHandler(Control control, UserCredentials credentials) {
        this.control = control;
        this.credentials = credentials;
    }

    @Override
    public UserCredentials getConnection() {
        // Resolves the connection credentials through Control, passing the credentials this
        // handler was built with.
        return Control.getCredentialsFor(control, credentials);
    }

    @Override
    public boolean isDowngradeAllowed() {
        // Downgrade permission follows the same Control flag that onCompetitionCheck uses to
        // decide whether a concurrent session may continue.
        return Control.isCompetitionAllowed(control);
    }

    @Override
    public void onSessionStart(TokenSelectProcessor authHandler) {
        Control.getAuthController(control).onSessionStart(authHandler);
    }

    @Override
    public void sendLoginRequest() {
        // The callback is fetched and the login is marked as started on AppContext before the
        // message is built, so the start is recorded even if token handling below logs or fails.
        MessageCallback c = Control.getLoginCallback(control);
        AppContext.getInstance().beginLogin();
        MobileAuthParams params = getAuthParams();

        // If the active token is a TST token that can be converted, the converted soft token
        // replaces it for hashing; otherwise the active token is used unchanged.
        XYZSessionToken token = AuthenticationHandler.getActiveToken();
        XYZSessionToken st = produceStFromTst(token);
        if (st != null) {
            token = st;
        }

        String shortTokenHashesSerialized = null;
        // Hashes are only attached when a token exists and the protocol version check passes; in
        // every other case a null hash string goes into the login message.
        if (token != null && FixMessageBase.isVersionAtLeast49()) {
            // Each token type is hashed only if its mask bit is set in the auth params mask; for
            // example, a mask with only the PERM_TOKEN bit adds one hash, and a zero mask produces
            // an empty joined set.
            long tokenMask = getAuthParams().getTokenMask();
            ShortTokenHashes shortTokenHashes = ShortTokenHashes.create();
            if ((XYZSessionTokenType.SOFT_TOKEN.xyzMaskId() & tokenMask) > 0x0) {
                shortTokenHashes.setHashFromToken(TokenHashing.hashToken(token, XYZSessionTokenType.SOFT_TOKEN));
            }
            if ((XYZSessionTokenType.PERM_TOKEN.xyzMaskId() & tokenMask) > 0x0) {
                shortTokenHashes.setHashFromToken(TokenHashing.hashToken(token, XYZSessionTokenType.PERM_TOKEN));
            }
            if ((XYZSessionTokenType.TST_TOKEN.xyzMaskId() & tokenMask) > 0x0) {
                shortTokenHashes.setHashFromToken(TokenHashing.hashToken(token, XYZSessionTokenType.TST_TOKEN));
            }
            shortTokenHashesSerialized = shortTokenHashes.buildJoinedHashes();
        }
        // The message combines the auth params with the joined hashes and is sent with the login
        // callback fetched at the start of the method.
        String msg = ColorScheme.createLoginMessage(params, shortTokenHashesSerialized);
        control.sendMessage(msg, c);
    }

    @Override
    public void onAuthMessage(AuthProcessor report, AuthenticationMessageSWTK.SwtkTokenInfo info) {
        Control.getAuthController(control).onAuthMessage(report, info);
    }

    @Override
    public void startSession(String alert, Map expectedCustomFieldTags) {
        // During seamless auth, a session start arriving sooner than the reconnect timeout is
        // turned into a SILENT error and the base start is skipped. For example, with a 5000 ms
        // timeout and 1200 ms elapsed, the app returns to the login screen.
        if (Control.isSeamlessAuth(control)) {
            long elapsedSt = BaseClient.getSeamlessElapsedMillis();
            if (elapsedSt < Control.getReconnectTimeoutMs()) {
                Control.getLogger(control).log("collapse to the login screen. " + elapsedSt + "ms passed from seamless auth", true);
                onError(ErrorReason.SILENT);
                return;
            }
        }
        super.startSession(alert, expectedCustomFieldTags);
    }

    @Override
    public void onStatus(int status) {
        Control.getAuthController(control).onStatus(status);
    }

    @Override
    public boolean canReconnect() {
        return Control.getAuthController(control).canReconnect();
    }

    @Override
    public void onAuthParamsReceived(AuthConfig config) {
        Control.getAuthController(control).onPrimaryAccountChanged(config);
    }

    @Override
    public void onSessionExpired() {
        // Expiry goes through onError, so the base handling, logging, controller notification and
        // challenge reset all run as for any other lost connection.
        onError(SessionErrorReason.CONNECTION_LOST);
    }

    /**
     * Resets the stored challenge and its timestamp together; called after errors, auth errors,
     * lifetime updates and login switches so that a stale challenge is not reused.
     */
    public final void clearLastChallenge() {
        Control.setLastChallenge(control, null);
        Control.setLastChallengeTime(control, 0L);
    }

    @Override
    public void onAuthResponse(PlatinumProcessor response) {
        // Only the first SDSA entry matters: its platinum token and the current time are stored as
        // the last challenge, then the loop stops. The response is forwarded even when the item
        // list is null.
        List runName = response.getItems();
        if (runName != null) {
            for (Iterator iterator = runName.iterator(); iterator.hasNext(); ) {
                AuthToken authToken = (AuthToken) iterator.next();
                if (authToken.equals(AuthToken.SDSA)) {
                    String platinumToken = response.getPlatinumToken();
                    Control.getLogger(control).info("save last sdsa challenge: " + platinumToken);
                    Control.setLastChallenge(control, platinumToken);
                    Control.setLastChallengeTime(control, System.currentTimeMillis());
                    break;
                }
            }
        }
        Control.getAuthController(control).onAuthResponse(response);
    }

    /**
     * A TimerTask so the same object can either be applied directly or be scheduled on the snooze
     * timer; it carries the login response and a snapshot of the role flags taken before the
     * response changed them.
     */
    public class LoginTask extends TimerTask {
        public final LoginResponse loginData;
        /**
         * Captured in the constructor before setReadOnly runs, so applyLogin can compare the old
         * role with the one the response set.
         */
        public final boolean hadPriorRoleFlag;
        public final boolean wasReadWrite;
        /**
         * Accounts whose type changed since the previous allocation, filled by
         * prepareAccountSelection and added to Control during applyLogin; it stays null when there
         * was no previous list.
         */
        public List pendingAccounts;

        /**
         * Construction has side effects: snooze flags are cleared, chart and section listeners are
         * registered, the read-only flag is set from the auth timeout, and settings are prepared.
         * The two role snapshots must be read first, since setReadOnly overwrites what they
         * record.
         */
        public LoginTask(LoginResponse msg) {
            loginData = msg;
            hadPriorRoleFlag = Control.getRoleFlag(control).isReadWrite();
            wasReadWrite = !Control.getRoleFlag(control).isReadOnly();
            SwtkTokenInfoHolder.clearSnoozeFlags();
            ChartPanel.registerListener();
            CdSectionWrapperId.registerListener();
            Control.getRoleFlag(control).setReadOnly(msg.getAuthTimeout());
            ConfigStorage.instance.prepareSettings();
        }

        /**
         * Works on the outer handler's fields, so applying any task cancels the shared snooze
         * timer and forgets the pending login.
         */
        public final void clearSnooze() {
            pendingLogin = null;
            if (snoozeTimer != null) {
                snoozeTimer.cancel();
                snoozeTimer = null;
            }
        }

        /**
         * Reloads persisted tokens and installs the one named by tokenName. The nested checks set
         * one message for an empty list, an unknown name, a missing entry or a coding failure, and
         * that message is reported to the controller's onAuthError. Returns true only when no
         * message was set.
         */
        public final boolean updateTokenOnResume(final String tokenName) {
            Control.getLogger(control).log("updateTokenOnResumeIfNeededOrLogoutIfFailed:" + tokenName, true);
            String error = null;
            AuthController authController = Control.getAuthController(control);
            LoadedTokenDataList tokens = null != authController ? authController.readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence) : null;
            if (!StringUtils.isEmpty(tokens)) {
                XYZSessionTokenType token = XYZSessionTokenType.byName(tokenName);
                if (token != null) {
                    LoadedTokenData loadedTokenData = tokens.get(token);
                    if (loadedTokenData != null) {
                        try {
                            AuthenticationHandler.setTokenFromData(loadedTokenData);
                        } catch (SessionCoding.CodingException ex) {
                            Control.getLogger(control).error("Control.onLogin", ex);
                            error = String.format("failed to set %s", tokenName);
                        }
                    } else {
                        error = String.format("token %s not found", tokenName);
                    }
                } else {
                    error = String.format("token %s is unknown", tokenName);
                }
            } else {
                error = "available tokens list is empty";
            }
            if (StringUtils.isNotEmpty(error)) {
                authController.onAuthError(error, getAuthParams());
            }
            return StringUtils.isEmpty(error);
        }

        /**
         * Copies the login response into Control in a fixed order and finishes with clearSnooze
         * and an account update to the controller, so it is meant to run once for each task.
         */
        public void applyLogin() {
            String tokenToUpdate = loginData.getSecondaryLogin();
            if (StringUtils.isNotEmpty(tokenToUpdate)) {
                // Posted to the control thread rather than run inline, so the token swap happens
                // after the rest of this method.
                ControlThread.post(() -> updateTokenOnResume(tokenToUpdate));
            }
            if (pendingAccounts != null) {
                for (Account account : (List<Account>) pendingAccounts) {
                    Control.addAccount(control, account);
                }
            }
            // The dispatch runnable from Control runs only when the config forbids account
            // switching.
            Runnable response = control.getConfig().isAccountSwitchAllowed() ? null : Control.getDispatchRunnable(control);
            if (response != null) {
                response.run();
            }
            Control.refreshAll(control);
            Control.setSeamlessStart(control, 0L);
            Control.setSessionFlag(control, true);
            Control.setPending(control, false);
            control.setAccountName(loginData.getAccountName());
            control.setAccountAlias(loginData.getAccountAlias());
            ConfigStorage.instance.setAccountAlias(loginData.getAccountAlias());
            Control.setAccountType(control, loginData.getAccountType());
            Control.setAccountRegion(control, new Region(loginData.getRegion()));
            Control.setServerVersion(control, loginData.getServerVersion());
            Control.setUserRole(control, loginData.getUserRole());
            // Timeout and ping interval are scaled by 1000 before storage, so a value of 30 is
            // stored as 30000.
            Control.setTimeout(control, loginData.getTimeout() * 1000);
            Control.setPingInterval(control, loginData.getPingInterval() * 1000);
            // A zero or negative retry delay leaves the previously stored delay in place.
            int retryTimeout = loginData.getRetryDelay();
            if (retryTimeout > 0) {
                Control.setRetryDelay(control, retryTimeout * 1000);
            }
            Control.setLoginKey(control, loginData.getLoginKey());
            Control.sendLoginMessage(control, Control.getHost(control), Control.getPort(control), "HB", Control.getServerId(control));
            // the background timers take the session timeout as their connection drop delay
            BaseTwsPlatform platform = BaseTwsPlatform.getInstance();
            if (platform != null) {
                platform.getAutoLogoutMgr().onLoginSettings(LoginSettings.instance());
            }
            Control.setSessionToken(control, loginData.getSessionToken());
            Control.setServerAlias(control, loginData.getServerAlias());
            Control.setDeviceId(control, loginData.getDeviceId());
            // A company name stored on Control always updates the branding; the warning is logged
            // only outside mobile mode or in demo mode.
            if (StringUtils.isNotEmpty(Control.getCompanyName(control))) {
                if (!Control.isMobileMode() || Control.isDemoMode()) {
                    CommonUtils2.logWarning("Unexpected company name sent on logon: " + Control.getCompanyName(control));
                }
                Branding.setCompanyName(Control.getCompanyName(control), Control.getPlatformName(control));
            }
            Control.setLoginTime(control, loginData.getLoginTime());
            Control.getAuthStore(control).getSettings().refresh();
            Control.getTickerCache(control).setMarket(loginData.getMarket());
            Control.getCredentialsFor(control, credentials);
            String greeting = loginData.getAlias();
            // A non-empty alias becomes the paper user name and triggers onCredentialsChanged; an
            // empty one leaves the credentials untouched.
            if (StringUtils.isNotEmpty(greeting)) {
                credentials.setPaperUserName(greeting);
                onCredentialsChanged();
            }

            // The active token is converted again after login; a converted soft token becomes the
            // current token, and a null result leaves the current token unchanged.
            XYZSessionToken newToken = produceStFromTst(AuthenticationHandler.getActiveToken());
            if (newToken != null) {
                AuthenticationHandler.setCurrentToken(newToken);
            }
            String newTokenStr = loginData.getFyiName();
            if (StringUtils.isNotEmpty(newTokenStr)) {
                credentials.setSecondaryLogin(newTokenStr);
            }
            control.getPortfolioDefault().setState();
            AppContext.getInstance().finishLogin();
            Control.setDsaEnabled(control, false);
            Control.setComplexStudies(control, false);
            // Role switches are reported only when a prior read-write flag existed. If the session
            // was read-write and the auth timeout made it read-only, the listener gets (true,
            // true); if it was read-only and now is not, it gets (false, false).
            if (hadPriorRoleFlag) {
                ReadOnlyListener readOnlyListener = Control.getReadOnlyListener(control);
                if (wasReadWrite && Control.getRoleFlag(control).isReadOnly()) {
                    Control.getLogger(control).log("RO switch received via login msg", true);
                    if (readOnlyListener != null) {
                        readOnlyListener.setReadOnly(true, true);
                    }
                } else if (!wasReadWrite && !Control.getRoleFlag(control).isReadOnly()) {
                    Control.getLogger(control).log("RW switch received via login msg", true);
                    if (readOnlyListener != null) {
                        readOnlyListener.setReadOnly(false, false);
                    }
                }
            }
            Control.getFeatureTokens(control).clear();
            Control.setAuthToken(control, loginData.getAuthToken());
            Control.setLastLogin(control, loginData.getLastLogin());
            Control.setReconnecting(control, false);
            Control.setLoginPending(control, loginData.getPending());
            ConfigStorage.instance.setLogUploadKey(loginData.getLogUploadKey());
            AppFacade.clearSession();
            // Clearing the snooze here means a later allocation update finds no pendingLogin and
            // cannot apply this login a second time.
            clearSnooze();
            control.getAlertsAccess().clearAlerts();
            Control.getAuthController(control).onAccountUpdate(loginData, getAuthParams());
        }

        public void setAccounts(List accounts) {
            this.pendingAccounts = accounts;
        }

        /**
         * Runs the login through the allocation listener when one is set, so it is serialized with
         * allocation updates; the same dispatch pattern appears in onAllocationUpdate and
         * onLoginSwitchRequest.
         */
        @Override
        public void run() {
            if (Control.getAllocationListener(control) != null) {
                Control.getAllocationListener(control).dispatchSynchronously(new Runnable() {
                    @Override
                    public void run() {
                        applyLogin();
                    }
                });
            } else {
                applyLogin();
            }
        }
    }

    /**
     * Returns true when no account was selected, in which case the default account becomes
     * current, or when the current account is in the new list. False means the caller should wait
     * for that account.
     */
    public final boolean prepareAccountSelection(AllocationDataHolder newAllocationDetailsHolder, String userName, LoginTask task) {
        List existing = Control.getAllocationHolder(control).getAllocationDetails(AllocationDetailsHolder.AllocationType.ACCOUNT);
        // The previous accounts are copied before setAccountHolder replaces the holder; read
        // afterwards, this would return the new list and no type change could be found.
        List previousAccounts = !CommonUtils2.isCollectionEmpty(existing) ? new ArrayList<>(((AllocationDetailsHolder) existing.get(0)).getAccounts()) : null;
        Control.getAllocationHolder(control).setAccountHolder(newAllocationDetailsHolder);
        boolean hasSelectedAccount;
        if (Control.getCurrentAccount(control) == null) {
            Control.setCurrentAccount(control, Control.getAllocationHolder(control).getDefaultAccount());
            hasSelectedAccount = true;
        } else {
            hasSelectedAccount = Control.getAllocationHolder(control).getAccounts().indexOf(Control.getCurrentAccount(control)) >= 0;
            if (!hasSelectedAccount) {
                CommonUtils2.logWarning("Previously selected account [" + Control.getCurrentAccount(control) + "] is not arrived in new account list. Maybe it will arrive later.");
            }
        }
        if (StringUtils.isNotEmpty(userName)) {
            Control.setOverrideUser(control, AllocationDataHolder.findAccount(userName, AllocationDetailsHolder.SearchBy.NAME));
        }
        // For each new account also present in the previous list, found by indexOf and so by
        // equals, a changed account type marks it. For example, an account listed before with one
        // type and now with another is added, while an account that was not listed before is not.
        if (!CommonUtils2.isCollectionEmpty(previousAccounts)) {
            // Accounts whose type changed since the previous allocation
            List newAccounts = new ArrayList<>();
            List accounts = newAllocationDetailsHolder.getAccounts();
            for (int i = 0; i < accounts.size(); i++) {
                Account current = (Account) accounts.get(i);
                int idx = previousAccounts.indexOf(current);
                Account previous = idx >= 0 ? (Account) previousAccounts.get(idx) : null;
                if (previous != null && previous.getAccountType() != current.getAccountType()) {
                    newAccounts.add(current);
                }
            }
            task.setAccounts(newAccounts);
        }
        return hasSelectedAccount;
    }

    @Override
    public void onAllocationUpdate(final AlertMessage allocationMessage) {
        Runnable runnableEv;
        // A non-empty error field means the message only becomes an alert on the holder; no new
        // account allocation is built from it.
        String funds = AlertFieldIds.ERROR.getFieldValue(allocationMessage.getBody());
        if (!StringUtils.isEmpty(funds)) {
            runnableEv = new Runnable() {
                @Override
                public void run() {
                    Control.getAllocationHolder(control).setAlert(allocationMessage);
                    Control.refreshAll(control);
                }
            };
        } else {
            // The holder is built from the message at once, outside the runnable, so parsing
            // happens on the calling thread even when dispatch is deferred.
            final AllocationDataHolder allocationHolder = new AllocationDataHolder(allocationMessage);
            runnableEv = new Runnable() {
                @Override
                public void run() {
                    // An empty account list is logged and ignored, leaving the existing allocation
                    // in place.
                    if (CommonUtils2.isCollectionEmpty(allocationHolder.getAccountList())) {
                        Control.getLogger(control).info("Control.onFaAllocationUpdate: empty allocation.");
                        return;
                    }

                    Control.getAllocationHolder(control).setAccountHolder(allocationHolder);
                    Account currentAcct = Control.getCurrentAccount(control);
                    // The current account is looked up again by id in the new allocation; null
                    // means it has not arrived yet.
                    Account newAcct = currentAcct != null ? AllocationDataHolder.fromAccountId(currentAcct.getAccountId()) : null;
                    if (newAcct != null) {
                        if (Control.getAllocationHolder(control).isCryptoAllowed(newAcct)) {
                            // TimerTask.cancel returns true only if a scheduled run was prevented,
                            // so a login still snoozing is applied at once. If the timer already
                            // fired or the task was never scheduled, the code falls through to
                            // refresh.
                            if (pendingLogin != null && pendingLogin.cancel()) {
                                pendingLogin.applyLogin();
                                return;
                            }
                        } else {
                            Control.getLogger(control).info("Control/onAccountsUpdate(...) - Previously selected account [" + currentAcct + "] arrived, but not allowed to select.");
                        }
                    }
                    Control.refreshAll(control);
                    Control.getLogger(control).log("Control.onFaAllocationUpdate:" + Control.getAllocationHolder(control), true);
                }
            };
        }
        if (Control.getAllocationListener(control) != null) {
            Control.getAllocationListener(control).dispatchSynchronously(runnableEv);
        } else {
            runnableEv.run();
        }
    }

    @Override
    public void onAuthData(BingoProcessor profile) {
        Control.getAuthController(control).onProfileUpdate(profile);
    }

    @Override
    public void onAuthFailure() {
        // The session is closed before the controller is told, so the controller's failure
        // handling sees a closed session.
        Control.getInstance().getConnection().getSession().close();
        Control.getAuthController(control).onAuthFailure();
    }

    @Override
    public void onRedirect(String host) {
        if (Control.getLogger(control).isDebugEnabled()) {
            Control.getLogger(control).debug("redirect: host/port=" + host);
        }
        Control.getAuthController(control).onRedirect(host);
    }

    @Override
    public void onCompetitionCheck(String info) {
        Control.getLogger(control).log("Allow competition: " + Control.isCompetitionAllowed(control), true);
        // When competition is allowed the check goes to the controller; otherwise the session ends
        // with DISCONNECTED_BY_CONCURRENT.
        if (Control.isCompetitionAllowed(control)) {
            Control.getAuthController(control).onCompetitionCheck(info);
        } else {
            Control.getLogger(control).info("Concurrent it the middle of app session detected! Closing session.");
            onError(ErrorReason.DISCONNECTED_BY_CONCURRENT);
        }
    }

    @Override
    public void onAuthEvent(PasskeyProcessor event) {
        Control.getAuthController(control).onAuthEvent(event);
    }

    @Override
    public void onMessage(String token) {
        Control.setConnectionToken(control, token);
    }

    @Override
    public void onError(LogEntry err) {
        // The base handler runs first, then logging, then the controller; the stored challenge is
        // cleared last.
        super.onError(err);
        Control.getLogger(control).logEntry(err);
        Control.getAuthController(control).onError(err, getAuthParams());
        clearLastChallenge();
    }

    /**
     * Returns null unless the token is a TST token and conversion succeeds. Auth params that are
     * present but have no publish request also return null; null params do not block conversion.
     */
    public final XYZSessionToken produceStFromTst(XYZSessionToken token) {
        if (token != null && token.getTokenType().isTstToken()) {
            MobileAuthParams params = getAuthParams();
            if (params != null && !params.isPublishRequested()) {
                Control.getLogger(control)
                        .info("Control.produceStFromTst skipped since was no request to publish. MobileAuthParams:"
                        + params);
                return null;
            }
            // The soft token is bound to this device's hardware info followed by the soft token
            // type's suffix.
            XYZSessionToken newToken = token.toSoftToken(DeviceInfo.getInstance().getHardwareInfo() + XYZSessionTokenType.SOFT_TOKEN.hardwareInfoSuffix());
            if (newToken != null) {
                if (AuthenticationHandler.isDebugLogging()) {
                    Control.getLogger(control).log(String.format("Produced ST on TST: originalToken=%s newToken=%s", token, newToken), true);
                }
                return newToken;
            }
            Control.getLogger(control).info("Control.produceStFromTst: failed to Produced ST on TST");
        }
        return null;
    }

    @Override
    public void onLoading() {
        // Loading is reported to the controller as status 0.
        Control.getAuthController(control).onStatus(0);
    }

    @Override
    public void onSoftTokenRequest(OtpProcessor processor) {
        // A soft token request reuses the auth message path, passing the processor together with
        // its own token info.
        Control.getAuthController(control).onAuthMessage(processor, processor.getTokenInfo());
    }

    @Override
    public void onConnected() {
        Control.getAuthController(control).onConnected();
    }

    @Override
    public void onAuthError(String info) {
        sendMessage("Auth error while k set:");
        Control.getAuthController(control).onAuthError(info, getAuthParams());
        clearLastChallenge();
    }

    @Override
    public LoadedTokenDataList getTokenData() {
        // Always reads from persistence rather than from any cached token list.
        return Control.getAuthController(control).readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    @Override
    public void requestTokenSelection(TokenSource update) {
        Control.getAuthController(control).onTokenUpdate(update);
    }

    @Override
    public String getHardwareInfo() {
        return DeviceInfo.getInstance().getHardwareInfo();
    }

    @Override
    public void onWrongPassword(MobileAuthParams authParams) {
        // Empty credentials only log a warning. Otherwise a config that needs a password gives
        // INVALID_CREDENTIALS, then a TST soft level gives TST_FAILED, then READ_ONLY gives
        // READ_ONLY_FAILED; null params, a null config or any other level keep
        // GENERAL_LOGIN_FAILED.
        if (credentials.isEmptyCredentials()) {
            CommonUtils2.logWarning("wrongPassword but user is DEMO or FREE - ignoring");
        } else {
            AuthConfig config = null != authParams ? authParams.getAuthConfig() : null;
            ErrorReason reason = ErrorReason.GENERAL_LOGIN_FAILED;
            if (config != null) {
                int softLevel = config.getSoftLevel();
                if (config.needsPassword()) {
                    reason = ErrorReason.INVALID_CREDENTIALS;
                } else if (softLevel == FarmState.TST.getCode()) {
                    reason = ErrorReason.TST_FAILED;
                } else if (softLevel == FarmState.READ_ONLY.getCode()) {
                    reason = ErrorReason.READ_ONLY_FAILED;
                }
            }
            onError(reason);
        }
    }

    @Override
    public void setKonLifetime(long lifeTime) {
        Control.getAuthController(control).setKonLifetime(lifeTime);
        clearLastChallenge();
    }

    @Override
    public void onAuthRequest(AuthProcessor report) {
        Control.getAuthController(control).onLoginResponse(report);
    }

    public final void processLoginMessage(LoginResponse msg) {
        // Any earlier snooze is cancelled first, so at most one timer is waiting, and pendingLogin
        // is replaced by the new task.
        if (snoozeTimer != null) {
            snoozeTimer.cancel();
            snoozeTimer = null;
        }
        pendingLogin = new LoginTask(msg);
        // Account selection runs before the decision, because constructing the task and installing
        // the allocation both change state that applyLogin reads.
        if (prepareAccountSelection(pendingLogin.loginData.getAccountData(), pendingLogin.loginData.getUsername(), pendingLogin)) {
            pendingLogin.applyLogin();
        } else {
            // When snoozing is allowed, the controller gets a runnable that requests global models
            // and group profiles from the allocation manager.
            if (control.getConfig().isSnoozeAllowed()) {
                Control.getAuthController(control).onAuthRequest(new Runnable() {
                    @Override
                    public void run() {
                        AllocationDataRequestManager manager = control.getAccountService().getRequestManager();
                        manager.request(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, null, null);
                        manager.request(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, null, null);
                    }
                });
            }
            // Wait for the previously selected account to arrive before applying the login
            snoozeTimer = new Timer("Previously selected account snooze", true);
            // The timer is a daemon, and after 1500 ms it runs the task through run(), which goes
            // through the allocation listener when one is set.
            snoozeTimer.schedule(pendingLogin, 1500L);
        }
    }

    @Override
    public void onLoginSwitchRequest(final LoginResponse msg) {
        final String switchToRole = msg.getSecondaryLogin();
        // Token masks are set only when both a demo user name and a secondary login are present;
        // an unknown role name or no active token gives a mask of 0. In all other cases the masks
        // are cleared.
        if (StringUtils.isNotEmpty(getAuthParams().getDemoUserName()) && StringUtils.isNotEmpty(switchToRole)) {
            XYZSessionTokenType roleToSwitch = XYZSessionTokenType.byName(switchToRole);
            long oldRoleMask = roleToSwitch != null ? roleToSwitch.xyzMaskId() : 0;
            XYZSessionToken currentToken = AuthenticationHandler.getActiveToken();
            long newRoleHashMask = currentToken != null ? currentToken.getTokenType().xyzMaskId() : 0;
            AppContext.getInstance().setTokenMasks(newRoleHashMask, oldRoleMask);
        } else {
            AppContext.getInstance().clearTokenMasks();
        }
        // The login is processed through the allocation listener when one exists, and the
        // challenge is cleared only afterwards.
        Runnable runnableEv = () -> processLoginMessage(msg);
        if (Control.getAllocationListener(control) != null) {
            Control.getAllocationListener(control).dispatchSynchronously(runnableEv);
        } else {
            runnableEv.run();
        }
        clearLastChallenge();
    }

    @Override
    public void authenticate(String challengeInfo, Map customFieldTags, String mobileParameters, Integer fixProtocolVersion) {
        // The seamless start time is reset on every authentication, connected or not.
        Control.setSeamlessStart(control, 0L);
        if (AppFacade.isConnected()) {
            // Simulation: force the third and fifth auth parameters
            String[] params = challengeInfo.split(";");
            // For example, "a;b;0;c;1" becomes "a;b;1;c;0"; input whose third field is already "1"
            // passes through unchanged.
            if (!StringUtils.isEqual(params[2], "1")) {
                params[2] = "1";
                params[4] = "0";
                String newParams = Arrays.stream(params).collect(Collectors.joining(";"));
                CommonUtils2.logWarning(
                        String.format("Control.authParams->simulation: replaced auth params \"%s\" by \"%s\"",
                                challengeInfo, newParams));
                challengeInfo = newParams;
            }
        }
        super.authenticate(challengeInfo, customFieldTags, mobileParameters, fixProtocolVersion);
    }
}
