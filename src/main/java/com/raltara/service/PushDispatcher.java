/*
 * Runs the push service's dispatcher thread, which drains the shared MessageBuffer into a local
 * dispatch buffer and parses each text message into a tag map. Auth-start messages of type "S" go
 * to handleAuthStarted, which checks for the push token type and drives an AuthenticationHandler
 * created lazily from the owner's token. On secure connect the dispatcher sends an encrypted push
 * registration logon. Server test requests are answered at once, and push messages of sub-type 245
 * are acked and deduplicated through a persisted queue of recent request ids. lastActivityMillis
 * is refreshed on secure connect and on each FIX message and is read by isSessionFresh, while one
 * Timer owns pendingTimestamps until shutdown cancels it.
 */
package com.raltara.service;

import app.logging.EncryptedPayload;
import app.logging.LogBridge;
import logging.LogConfig;
import app.logging.LogEntry;
import app.logging.Logger;
import app.logging.StringSplitter;
import app.logging.StringUtils;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationHandler2;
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
import com.connection.auth2.TokenCodingUtil;
import com.connection.auth2.TokenSelectProcessor;
import com.connection.auth2.TokenSource;
import com.connection.auth2.XYZSessionToken;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionDispatcher;
import com.connection.connect.ConnectionError;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.MessageBuffer;
import com.connection.connect.RawMessage;
import com.connection.connect.SessionCallbacks;
import com.connection.fix.FixUtils;
import com.connection.ssl.SslCertificateValidity;
import fix.session.ChallengeRequest;
import fix.session.PushRegistrationRequest;
import fix.session.SecureSessionRequest;
import fix.session.SslListener;
import fix.session.TestRequest;
import timing.AppState;
import utils.AppFacade;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

public class PushDispatcher extends ConnectionDispatcher implements SslListener, AuthenticationHandler.IAuthenticationController {

    public static void logInfo(String prefix) {
        logWithFlag(prefix, false);
    }

    /**
     * Every log helper goes through PushJobSchedulerService with "PushDispatcher." as the source
     * tag; logInfo is logWithFlag with the flag false.
     */
    public static void logWithFlag(String prefix, boolean flag) {
        PushJobSchedulerService.logMessage(prefix, flag, "PushDispatcher.");
    }

    public static void logWarning(String prefix) {
        PushJobSchedulerService.logWarning(prefix, "PushDispatcher.");
    }

    public static void logException(String prefix, Throwable th) {
        PushJobSchedulerService.logException(prefix, th, "PushDispatcher.");
    }

    /**
     * Session callbacks handed to the auth library through getConnection. Every member returns
     * null or false, or does nothing, except getAvailableTokens, so the library sees only the
     * owner's push token.
     */
    public final SessionCallbacks authCallbacks = new SessionCallbacks() {

        @Override
        public String getHostName() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public void setAccount(String s) {
        }

        @Override
        public String getAccountId() {
            return null;
        }

        @Override
        public String getUserName() {
            return null;
        }

        @Override
        public boolean isDemo() {
            return false;
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public LoadedTokenDataList getAvailableTokens() {
            // The token is wrapped in a one-element list; if no token has been set, the list holds
            // a single null.
            LoadedTokenData token = owner.getConnectParams().getAuthToken();
            return new LoadedTokenDataList(Arrays.asList(token));
        }

        @Override
        public LoadedTokenData getCurrentToken() {
            return null;
        }

        @Override
        public void onSessionClosed() {
            // Nothing to do needed
        }

        @Override
        public boolean isAutoLogin() {
            return false;
        }

        @Override
        public void setUserName(String s) {
        }
    };

    public final MobileAuthParams mobileAuthParams = new MobileAuthParams();

    /**
     * The app's configured host value doubles as the URI scheme of push addresses.
     */
    public static String getDefaultScheme() {
        final String host = AppFacade.getHost();
        return !AppState.isSet(host) ? "gcm" : host; // default is gcm!
    }

    public static String buildPushUri(String host1) {
        return getDefaultScheme() + "://sdsa@" + host1;
    }

    /**
     * The push address the server knows this device's registration id by.
     */
    public static String constructRegistrationId(String registrationId) {
        return buildPushUri(registrationId);
    }

    public static boolean isRaltaraUri(String url) {
        return StringUtils.isNotEmpty(url) && url.startsWith("raltara://");
    }

    /**
     * Auth UI sink for a service with no screen: text, prompts and error codes become warnings,
     * while loading, progress, clear and success calls are ignored.
     */
    public final AuthenticationUi authListener = new AuthenticationUi() {
        @Override
        public void showText(String s) {
            logWarning(".AuthenticationHandler#IAuthClient.error:" + s);
        }

        @Override
        public void showPrompt(LogEntry entry) {
            logWarning(".AuthenticationHandler#IAuthClient.error:" + entry);
        }

        @Override
        public void showLoading() {}

        @Override
        public void clear() {}

        @Override
        public void setProgress(int value) {}

        @Override
        public void hideProgress() {}

        @Override
        public void showSuccess() {}

        @Override
        public void showError(AuthenticationProtocol.AuthenticationErrorCode errCode) {
            logWarning(".AuthenticationHandler#IAuthClienterror:" + errCode);
        }
    };

    /**
     * Null until the first accepted push-type auth start creates it in handleAuthStarted; after
     * that it is reused for later auth starts and auth messages.
     */
    public AuthenticationHandler authSession;
    /**
     * Account-level collaborator that supplies the connection, the connect params and the
     * persisted request ids, and receives auth, logon, status and push-data callbacks.
     */
    public final AccountRelatedData owner;

    /**
     * Wall-clock time of the last server response, set at construction, on secure connect and on
     * every FIX message; isSessionFresh compares it against a 105 second window.
     */
    public long lastActivityMillis;

    // ///////////////////////////////////////////////////////////////////////

    public static class FixMessage extends HashMap implements FixUtils.TagHandler {
        @Override
        public void onTag(int tag, String val) {
            put(tag, val);
        }
    }

    /**
     * The timer and pendingTimestamps field initializers run after super returns and before this
     * body, so both are ready for the task scheduled here.
     */
    public PushDispatcher(AccountRelatedData owner, String hostName, MessageBuffer messageBuffer, ConnectionInfo info) {
        super(hostName, messageBuffer, info, "PushService", LogBridge.getLogger());
        this.owner = owner;
        this.lastActivityMillis = System.currentTimeMillis();

        // Runs after a 2 minute delay and then every 15 minutes. It logs the receipt times of
        // heartbeat requests collected since the last run and empties the buffer; when none
        // arrived, nothing is logged.
        final TimerTask sendServerHeartbeatResponseTask = new TimerTask() {
            @Override
            public void run() {
                if (pendingTimestamps.length() > 0) {
                    logWithFlag("processFixMsg: heartbeat request from server - sending response timestamps:" + pendingTimestamps.toString(), true);
                    pendingTimestamps.setLength(0);
                }
            }
        };
        this.timer.schedule(sendServerHeartbeatResponseTask, TimeUnit.MINUTES.toMillis(2), TimeUnit.MINUTES.toMillis(15));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean handleBuffer(MessageBuffer msgBuffer) {
        return super.handleBuffer(msgBuffer);
    }

    /**
     * Consumer loop: it waits on the shared buffer, moves the bytes into the dispatch buffer while
     * holding the lock, then processes them outside the lock so other threads can keep appending.
     */
    @Override
    public void runDispatcher() {
        logInfo(".started");
        final MessageBuffer msgBuffer = getBuffer();

        boolean disconnecting = false;

        while (isAlive() && isRunning()) {
            int totalBytesInData = 0;
            synchronized (msgBuffer) {
                // While the buffer is empty, a pending notify means some caller is waiting for
                // everything to be dispatched, so the flag is cleared and all waiters are woken
                // before blocking again.
                while (msgBuffer.size() == 0) {
                    // when no more messages available do following:
                    if (msgBuffer.isNotifyPending()) {
                        msgBuffer.setNotifyPending(false);

                        Logger log = LogBridge.getLogger();
                        if (log != null) {
                            log.log("PushDispatcher - all dispatched - notify");
                        }

                        msgBuffer.notifyAll();
                    }
                    if (LogBridge.isVerbose()) {
                        logInfo(": no data - WAITing...");
                    }

                    if (LogBridge.isVerbose()) {
                        logInfo(": no data - WAITing...");
                    }
                    // A flush-and-die request or a failed wait ends the thread: the flag breaks
                    // this inner loop, and the check below then breaks the outer loop.
                    if (isFlushAndDie()) {
                        // so it is the time to finish immediately
                        logInfo("flushAndDie");
                        disconnecting = true;
                        break;
                    } else if (!msgBuffer.waitForData()) {
                        logInfo("interrupted");
                        disconnecting = true;
                        break;
                    }
                }

                if (disconnecting) {
                    break;
                }

                totalBytesInData = msgBuffer.size();

                if (LogBridge.isVerbose()) {
                    logInfo("got data: " + Integer.toString(totalBytesInData) + " bytes");
                }

                byte[] data = msgBuffer.getData();

                // shallowCopy all data to local dispatchBuffer
                getDispatchBuffer().write(data, totalBytesInData);
                // The buffer is emptied and marked as dispatching in one locked step; the mark is
                // cleared only after processing below has finished, even if it threw.
                msgBuffer.clear();
                msgBuffer.setDispatching(true);
                // here we'll release Input Buffer.
            }

            final long processStart = System.currentTimeMillis();
            // Any Throwable from processing is logged and swallowed, so one bad chunk does not
            // stop the dispatcher thread; runs longer than 1000 ms are logged with their byte size
            // and message count.
            try {
                // Process data from local dispatchBuffer
                int processed = processMessages();
                if (processed > 1)
                    if (LogBridge.isDebug())
                        logInfo(Integer.toString(processed) + " messages processed in one chunk");

                long processTime = System.currentTimeMillis() - processStart;

                if (processTime > 1000) {
                    Logger logger = LogBridge.getLogger();
                    if (logger != null) {
                        logger.log(" dispatching time: " + Long.toString(processTime)
                                + "ms, data size: " + Integer.toString(totalBytesInData)
                                + ", msgProcessed: " + Integer.toString(processed));
                    }
                }
            } catch (final Throwable th) {
                String msg = " Exception during dispatching: " + LogBridge.getStackTrace(th);
                logException(msg, th);
            }

            synchronized (msgBuffer) {
                msgBuffer.setDispatching(false);
            }
        }

        logInfo(" dispatcher thread finished");
    }

    @Override
    public boolean usesEncryption() {
        return true;
    }

    @Override
    public boolean canReconnect() {
        return true;
    }

    /** The push session authenticates with its own token only; it never falls back. */
    @Override
    public boolean isDowngradeAllowed() {
        return false;
    }

    /**
     * Raw bytes are decoded with the platform default charset. A message whose type tag 35 is "S"
     * is an auth start and goes straight to handleAuthStarted, skipping base processing; every
     * other message goes to the base class.
     */
    @Override
    public void processMessage(byte[] data, int offset, int length) {
        String msg = new String(data, offset, length);
        final FixMessage m = new FixMessage();
        FixUtils.parse(msg, m);
        if (StringUtils.isEqual((String) m.get(35), "S")) {
            handleAuthStarted(msg);
            return;
        }
        super.processMessage(data, offset, length);
    }

    @Override
    public void processOutOfBandMsg(byte[] data, int offset, int length) {
        logWarning("---------.processOutOfBandMsg not implemented yet");
    }

    /**
     * Routes a decoded FIX text by its type tag: "U" push messages, "1" server test requests, "A"
     * logon results; any other type is logged as a parse failure.
     */
    @Override
    public void processFixMsg(String msg, boolean isEncrypted) {
        // update lastActivityMillis, as we got a response from the sever
        lastActivityMillis = System.currentTimeMillis();

        final FixMessage m = new FixMessage();
        FixUtils.parse(msg, m);

        String encryptedData = (String) m.get(91);
        String len = (String) m.get(90);
        // If handleEncryptedData reports that it handled the data and length fields, nothing more
        // is done here; a SecurityException fails the whole connection instead of skipping one
        // message.
        try {
            if (handleEncryptedData(encryptedData, len))
                return;
        } catch (SecurityException e) {
            failConnection("Failed to decrypt incoming data.");
            return;
        }

        String msgType = (String) m.get(35);
        if (StringUtils.isEqual(msgType, "U")) {
            handlePushMessage(m, msg, isEncrypted);
        } else if (StringUtils.isEqual(msgType, "1")) {
            // The reply echoes the server's test request id.
            final String testReqId = (String) m.get(112);

            // Set up mobile signalling heartbeat
            final TestRequest heartbeat = new TestRequest("0", testReqId);
            owner.getConnection().sendMessage(heartbeat);

            final String timeStamp = PushJobSchedulerService.DATE_FORMAT.format(new Date());

            // Record the timestamp for the periodic heartbeat log
            final TimerTask sendServerHeartbeatResponseTask = new TimerTask() {
                @Override
                public void run() {
                    if (0 < pendingTimestamps.length()) {
                        pendingTimestamps.append(",");
                    }
                    pendingTimestamps.append(timeStamp);
                }
            };
            this.timer.schedule(sendServerHeartbeatResponseTask, 0);
        } else if (StringUtils.isEqual(msgType, "A")) {
            logWithFlag(String.format("processFixMsg: AUTH%s completed:", (isEncrypted ? " ENCRYPTED" : "")) + msg, true);
            // A "1" in tag 6651 turns the logon ack into a status update carrying tag 7010;
            // otherwise the owner is told the logon was accepted.
            String restart = (String) m.get(6651);
            if (StringUtils.isEqual(restart, "1")) {
                statusUpdated((String) m.get(7010));
            } else {
                owner.onLogonAccepted();
            }
        } else {
            logWarning(".processFixMsg Failed to parse FIX message:" + msg);
        }
    }

    /**
     * Once the secure channel is up, clears connectPending and sends the push registration logon,
     * encrypted by the session's encryptor and wrapped in a SecureSessionRequest. If the owner has
     * no connection, nothing is sent.
     */
    @Override
    public void onSecureConnect() {
        // update lastActivityMillis, as we got a response from the sever
        lastActivityMillis = System.currentTimeMillis();

        owner.onSecureConnected();
        connectPending.getAndSet(false);
        final Connection conn = owner.getConnection();
        if (null != conn) {
            final ConnectionInfo config = conn.getConfig();
            final ConnectParams connectParams = owner.getConnectParams();

            final String tag = null != config ? config.getTag() : null;
            String username = connectParams.getTokenId();
            if (isRaltaraUri(username)) // strip the URI prefix
            {
                int idx = username.indexOf("@");
                if (idx != -1) {
                    username = username.substring(idx + 1);
                }
            }
            final PushRegistrationRequest logon = new PushRegistrationRequest(tag, username,
                    connectParams.getUsername(), connectParams.getPassword());
            String fixLogon = logon.encode(); // generation of logon message
            logWithFlag("onSecureConnect-logon: tag=" + tag + " token=" + username, true);

            String preparedString = getSecurity().getEncryptor().encrypt(fixLogon);
            conn.sendMessage(new SecureSessionRequest(preparedString));
        }
    }

    /**
     * The interactive authentication prompts have no UI in this service, so each of these
     * callbacks only logs a warning naming the dialog it stands for.
     */
    @Override
    public void onAuthRequest(AuthProcessor authProcessor) {
        logWarning(".showTemporaryDialog");
    }

    @Override
    public void onSessionStart(TokenSelectProcessor tokenSelectProcessor) {
        logWarning(".showSelectAuthTokenDialog");
    }

    @Override
    public void onAuthMessage(AuthProcessor authenticator, AuthenticationMessageSWTK.SwtkTokenInfo listener) {
        logWarning(".showMobileAuthenticatorDialog");
    }

    @Override
    public void onAuthResponse(PlatinumProcessor platinumProcessor) {
        logWarning(".showPlatinumDialog");
    }

    @Override
    public void onAuthEvent(PasskeyProcessor passkeyProcessor) {
        logWarning(".showPasskeyDialog");
    }

    @Override
    public void onAuthData(BingoProcessor bingoProcessor) {
        logWarning(".showBingoDialog");
    }

    @Override
    public void onAuthenticationCompleted() {
        logWarning(".onAuthenticationCompleted");
    }

    @Override
    public void statusUpdated(String status) {
        // Also reached from processFixMsg for logon acks that carry a status.
        owner.updateStatus(status);
    }

    @Override
    public void failLogin(LogEntry entry) {
        logWarning("failLogin " + entry);
    }

    @Override
    public void transferCommands(ConnectionDispatcher thread) {
        logWarning("transferCommands isn't supported" + thread);
    }

    // ///////////////////////////////////////////////////////////////////////

    public final void handlePushMessage(FixMessage m, String msg, boolean isEncrypted) {
        final String encrypted = isEncrypted ? "[ENCRYPTED]" : "";
        logWithFlag(String.format("onPushMessage:%s ", encrypted) + msg, true);

        String subType = (String) m.get(6040);
        if (StringUtils.isEqual("245", subType)) {
            // Ack must be sent to the server with correct reqId
            String reqId = (String) m.get(6556);
            final boolean firstHandling = recordRequestId(reqId);
            if (firstHandling) {
                String data = (String) m.get(58);

                // The ack goes out before the data is passed on; a repeated id is neither acked
                // again nor delivered.
                final ChallengeRequest ack = new ChallengeRequest(reqId);
                logInfo(String.format("onPushMessage: ReqId=\"%s\" data=\"%s\" responding with ACK", reqId, data));
                owner.getConnection().sendMessage(ack);
                owner.onPushData(data);
            } else if (LogConfig.isDetailed()) {
                logWithFlag("onPushMessage: ignoring dup. message " + msg, true);
            }
        } else {
            logWarning(String.format(".processMsg: unknown RaltaRa msg sub-type=\"%s\" in %s", subType, msg));
        }
    }

    // ///////////////////////////////////////////////////////////////////////

    @Override
    public SessionCallbacks getConnection() {
        // Returns the callback object; the network connection itself is reached through
        // owner.getConnection().
        return authCallbacks;
    }

    @Override
    public MobileAuthParams getAuthParams() {
        return mobileAuthParams;
    }

    @Override
    public AuthenticationUi getSessionState() {
        return authListener;
    }

    /**
     * Example: last activity 100 s ago gives true, 110 s ago gives false; a zero timestamp always
     * counts as stale.
     */
    public boolean isSessionFresh() {
        // Check we got a server response recently,
        // otherwise indicate the connection is probably dead
        long chillOut = TimeUnit.SECONDS.toMillis(105);
        if (lastActivityMillis != 0 && (System.currentTimeMillis() - lastActivityMillis) < chillOut)
            return true;
        else
            return false;
    }

    @Override
    public LoadedTokenDataList getTokenData() {
        logWarning(".allAvailableTokens");
        // Same single-token list as the callbacks give, with a warning logged on each call.
        return authCallbacks.getAvailableTokens();
    }

    /**
     * Runs the bytes through TokenCodingUtil.prependZeros with 2 before handing them to
     * authSession. Any exception is logged, not thrown, including the NullPointerException raised
     * when no auth start has created authSession yet.
     */
    @Override
    public void processAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType type) {
        try {
            byte[] decoded = TokenCodingUtil.prependZeros(data, 2);
            authSession.processMessage(decoded, decoded.length);
        } catch (Exception e) {
            logException(".processMsg: failed to process auth message", e);
        }
    }

    @Override
    public void sendBytes(byte[] data) {
        // Auth library bytes are sent unchanged as a raw message over the owner's connection.
        owner.getConnection().sendMessage(new RawMessage(data));
    }

    @Override
    public void setKonLifetime(long expiry) {
        // The expiry is not stored; only values other than -1 are logged.
        if (expiry != -1L) {
            logWarning(".passwordExpiry=" + expiry);
        }
    }

    // ///////////////////////////////////////////////////////////////////////

    @Override
    public void onCertificateValidity(SslCertificateValidity validity) {
        owner.onAuthenticated();
    }

    @Override
    public void onAuthFailure() {
        logWarning(".receivedSMSPassthru");
    }

    /**
     * Logged and also forwarded to the owner, unlike onAuthFailure, which only logs.
     */
    @Override
    public void onAuthError(String error) {
        logWarning(".authError:" + error);
        owner.onAuthError(error);
    }

    @Override
    public void onAuthParamsReceived(AuthenticationHandler2.AuthConfig p) {

    }

    @Override
    public void requestTokenSelection(final TokenSource newSource) {
        logWarning(".migrateFromStToTst");
    }

    /**
     * Public entry point to the same auth-start handling that processMessage uses.
     */
    public void processAuthStart(String msg) {
        handleAuthStarted(msg);
    }

    /**
     * The second field of the message holds "discriminator;cfgType;typeSpecific;...". Type 519
     * reports an auth failure, type 520 carries push auth parameters, and any other type fails the
     * connection.
     */
    public final void handleAuthStarted(final String authStartMsg) {
        logWithFlag(String.format("onAuthStarted:\"%s\"", authStartMsg), true);

        final StringSplitter sp = new StringSplitter(authStartMsg, FixUtils.FIELD_SEPARATOR);
        sp.nextToken(); // skip the first token
        String p;
        if (sp.hasMoreTokens())
            p = sp.nextToken();
        else
            p = null;
        if (StringUtils.isEmpty(p)) {
            logWarning(".onAuthStarted: Failed to handle auth start:" + authStartMsg);
            return;
        }

        final StringSplitter pp = new StringSplitter(p, ";");
        String discriminator = pp.nextToken();
        // A non-numeric config type or failure reason makes Integer.parseInt throw
        // NumberFormatException out of this method.
        int cfgType = Integer.parseInt(pp.nextToken());
        String typeSpecific = pp.nextToken();
        if (StringUtils.isEqualInt(cfgType, 519)) {
            int failReason = Integer.parseInt(typeSpecific);
            String errorMsg = null;
            if (pp.hasMoreTokens())
                errorMsg = pp.nextToken();

            logWarning(String.format(".onAuthStarted failed with '%s'", errorMsg));

            // Failure reason 1 forwards the optional error text, 5 reports a rejection, and any
            // other reason fails the connection with a message naming the config type.
            if (StringUtils.isEqualInt(failReason, 1)) {
                owner.onAuthError(errorMsg);
            } else if (StringUtils.isEqualInt(failReason, 5)) {
                owner.onAuthRejected();
            } else {
                final String errStirng = String.format(".onAuthStarted: Unknown auth config type=\"%s\" in msg \"%s\"", cfgType, authStartMsg);
                logWarning(errStirng);
                failConnection(String.format("Unknown auth config type=\"%s\"", cfgType));
            }
        } else if (StringUtils.isEqualInt(cfgType, 520)) {
            // parseConfig reads the fields left after the type-specific one. Its soft level must
            // equal the push farm code; otherwise a connection error is raised and authSession is
            // left as it was.
            int intType = AuthenticationHandler2.parseConfig(Integer.valueOf(discriminator), pp, null).getSoftLevel();
            if (intType != FarmState.PUSH.getCode()) {
                String err = String.format(".onAuthStarted: Unexpected auth token type=\"%s\" in msg \"%s\"", intType, authStartMsg);
                logWarning(err);
                final Connection conn = owner.getConnection();
                owner.onConnectionError(ConnectionError.create(conn.getConfig(), err), true);
            } else {
                // The handler is built once from the owner's stored token data, using the fallback
                // logger when no logger is available, and then kept for later auth starts.
                if (authSession == null) {
                    LoadedTokenData initialToken = owner.getConnectParams().getAuthToken();
                    XYZSessionToken token = XYZSessionToken.create(new EncryptedPayload(1, initialToken.getData().getData()),
                            initialToken.getType(), initialToken.getFlags()
                    );
                    Logger log = LogBridge.getLogger();
                    if (log == null)
                        log = LogBridge.getFallbackLogger();
                    authSession = new AuthenticationHandler(this, log);
                    authSession.setToken(token);
                }

                // Example: with discriminator "7" and type 520, everything after the first
                // "7;520;" in the raw message is passed on as the config string.
                String msgBegin = discriminator + ";" + cfgType + ";";
                final int msgBeginIdx = authStartMsg.indexOf(msgBegin);
                String cfgStr = authStartMsg.substring(msgBeginIdx + msgBegin.length());
                authSession.processProtocolParams(discriminator, cfgStr, null);
            }
        } else {
            String errStirng = String.format(".onAuthStarted: Unknown auth config type=\"%s\" in msg \"%s\"", cfgType, authStartMsg);
            logWarning(errStirng);
            failConnection(String.format("Unknown auth config type=\"%s\"", cfgType));
        }
    }


    @Override
    public String getUsername() {
        // The auth library's username is the device from the connect params, not
        // ConnectParams.username.
        return owner.getConnectParams().getDevice();
    }

    @Override
    public void onAuthSucceeded() {
        owner.onAuthenticated();
    }

    // //////////////////////////////////////////////////////////////////////

    @Override
    public void failConnection(String errStirng) {
        // Reports the error to the owner as a ConnectionError built from the connection's config,
        // with the flag true; owner.getConnection() must be non-null here.
        final Connection conn = owner.getConnection();
        owner.onConnectionError(ConnectionError.create(conn.getConfig(), errStirng), true);
    }
    /**
     * Comma-separated receipt times of server heartbeat requests; only tasks on timer write and
     * clear it.
     */
    public final StringBuilder pendingTimestamps = new StringBuilder();

    /**
     * A single background thread that runs the periodic heartbeat log and the timestamp appends
     * one at a time, in order.
     */
    public final Timer timer = new Timer("RaltaRa timer");

    @Override
    public void shutdown() {
        // Cancelling the timer after base shutdown stops the periodic log and drops any timestamp
        // appends still queued.
        super.shutdown();
        Timer localTimer = this.timer;
        if (null != localTimer) {
            localTimer.cancel();
        }
    }

    /**
     * FIFO of recently handled push request ids, seeded from the owner's saved ids on first use;
     * null until then.
     */
    public LinkedTransferQueue recentRequestIds;

    /**
     * Returns true and saves the updated list when the id is new, and false for a duplicate.
     * Example: with 20 ids stored, a new id evicts the oldest one, so the queue stays at 20 and
     * the saved list runs from oldest to newest.
     */
    public final boolean recordRequestId(final String requestId) {
        if (null == recentRequestIds) {
            recentRequestIds = new LinkedTransferQueue();
            recentRequestIds.addAll(owner.getRequestIds());
        }

        if (recentRequestIds.contains(requestId)) {
            return false;
        }

        if (20 <= recentRequestIds.size()) {
            recentRequestIds.poll();
        }

        // A null id passes the contains check, but put then throws NullPointerException before
        // anything is saved.
        recentRequestIds.put(requestId);
        final String[] storedIds = new String[recentRequestIds.size()];
        recentRequestIds.toArray(storedIds);
        final List strings = Arrays.asList(storedIds);
        owner.saveRequestIds(strings);

        return true;
    }
}
