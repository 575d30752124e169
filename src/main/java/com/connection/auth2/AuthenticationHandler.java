/*
 * Runs the client side of a login handshake over a byte channel in one of two modes, a
 * challenge/answer exchange or an XYZ message exchange driven by an AuthenticationProtocol.
 * processProtocolParams parses the server's start parameters and sets messageMode. It then either
 * sends the authentication request or builds an AuthConfig and starts protocol authentication
 * through startAuth. Incoming packets pass through processMessage to handleAuthMessage or
 * processXYZMessage, and protocol events come back through protocolListener to the
 * IAuthenticationController and its session UI. One handler at a time sits in the static current
 * reference, with NULL_HANDLER there when none is installed, and the static helpers read and
 * change token and key state through it.
 */
package com.connection.auth2;

import app.auth.AuthToken;
import com.connection.connect.AccountConnection;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import app.logging.EncryptedPayload;
import app.logging.LogBridge;
import app.logging.LogEntry;
import app.logging.Logger;
import app.logging.StringSplitter;
import app.logging.StringUtils;
import timing.TokenSelector;

/**
 * Extends AuthenticationHandler2, where resetKeys, setAuthStarted, reportFailure and startAuth are
 * resolved, and overrides its UI hooks and migration entry points.
 */
public class AuthenticationHandler extends AuthenticationHandler2 {
    /** Forwards protocol events to the controller and the session UI. */
    public final AuthenticationProtocol.AuthenticationCallback protocolListener = new AuthenticationProtocol.AuthenticationCallback() {
        // Most callbacks forward: UI events go to the AuthenticationUi from getSessionState and
        // decisions go to the controller; onInfo also logs, and onMessage also changes handler
        // state.
        @Override
        public void onTokenReceived(String pushToken) {
            getSessionState().showText(pushToken);
        }

        @Override
        public void startOneTimePassCode(AuthProcessor newProcessor, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo) {
            controller.onAuthMessage(newProcessor, tokenInfo);
        }

        @Override
        public void onChallenge(PlatinumProcessor challenge) {
            controller.onAuthResponse(challenge);
        }

        @Override
        public void startProcessor(AuthProcessor processor) {
            controller.onAuthRequest(processor);
        }

        @Override
        public void onMessage(XyzMessage message) {
            // A non-null message is sent back over the channel before its body updates the
            // progress display.
            if (message != null) {
                sendXYZMessage(message);
                getSessionState().setProgress(message.getBody());
            }
            // Sequence 772 is left out of the success display; every other non-null message shows
            // success.
            if (message != null && message.sequence != 772) {
                getSessionState().showSuccess();
            }
            // The completion branch runs on every call, null message included, whenever the
            // protocol reports needsSecondFactor.
            if (protocol.needsSecondFactor()) {
                logger.log("Authentication completed.", XyzMessage.isLoggingEnabled());
                // When enabled, the protocol's token and conversion key become the handler's
                // state; flagged is set in startXYZAuthentication when more than one feature is
                // selectable, so the user must pick one in selectSecondFactor before success is
                // reported.
                if (protocol.isEnabled()) {
                    setToken(protocol.getToken());
                    setKeyState(protocol.getConversionKey());
                    if (protocol.isFlagged()) {
                        selectSecondFactor();
                    } else {
                        controller.onAuthSucceeded();
                    }
                } else {
                    // When not enabled, keys are reset before success is reported and the UI
                    // cleared; this is also the path after a pick in selectSecondFactor, whose
                    // disableProtocolFlags clears enabled.
                    resetKeys();
                    controller.onAuthSucceeded();
                    getSessionState().clear();
                }
            }
        }

        @Override
        public void onInfo(String s) {
            // The error log depends on the logger level, but the controller always receives the
            // text.
            if (logger.isErrorEnabled()) {
                logger.error("authError: " + s);
            }
            controller.onAuthError(s);
        }

        @Override
        public void onResponse(BingoProcessor result) {
            controller.onAuthData(result);
        }

        @Override
        public void onRetry() {
            controller.onAuthFailure();
        }

        @Override
        public void onError(AuthenticationProtocol.AuthenticationErrorCode errorCode) {
            getSessionState().showError(errorCode);
        }

        @Override
        public void onCancel() {
            getSessionState().showLoading();
        }

        @Override
        public void onComplete() {
            getSessionState().hideProgress();
        }

        @Override
        public void onStatus(PasskeyProcessor keepalive) {
            controller.onAuthEvent(keepalive);
        }
    };

    /**
     * Reads a static flag set in processProtocolParams from bit 0 of the server bitmap, so it
     * reflects the last parsed start for all handlers.
     */
    public static boolean isLongPasswordAllowed() {
        return AuthenticationHandler2.sessionActive;
    }

    /** The installed handler, {@link #NULL_HANDLER} when none is installed. */
    public static final AtomicReference<AuthenticationHandler> current = new AtomicReference<>();

    /** Controller of {@link #NULL_HANDLER}; logs unexpected calls. */
    private static final IAuthenticationController iAntiDotaNullInstance = new IAuthenticationController() {
        // isDowngradeAllowed and getAuthParams answer quietly with false and null; every other
        // method logs through logWTF and returns null, false or nothing, so calls made while no
        // handler is installed appear in the log.
        @Override
        public boolean isDowngradeAllowed() { return false; }

        @Override
        public AccountConnection getConnection() { logWTF(); return null; }

        @Override
        public LoadedTokenDataList getTokenData() { logWTF(); return null; }

        @Override
        public MobileAuthParams getAuthParams() { return null; }

        @Override
        public void onAuthParamsReceived(AuthConfig cfgUsed) { logWTF(); }

        @Override
        public String getUsername() { logWTF(); return null; }

        @Override
        public void setKonLifetime(long secs) { logWTF(); }

        @Override
        public void requestTokenSelection(TokenSource token4selection) { logWTF(); }

        @Override
        public void onAuthError(String errorInfo) { logWTF(); }

        @Override
        public void onAuthRequest(AuthProcessor authProcessor) { logWTF(); }

        @Override
        public void onAuthEvent(PasskeyProcessor event) { logWTF(); }

        @Override
        public void onAuthData(BingoProcessor result) { logWTF(); }

        @Override
        public void onAuthFailure(){ logWTF(); }

        @Override
        public void onAuthSucceeded() { logWTF(); }

        @Override
        public void onAuthResponse(PlatinumProcessor authResult) { logWTF(); }

        @Override
        public void onAuthMessage(AuthProcessor authMsgProc, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo) { logWTF(); }

        @Override
        public void onSessionStart(TokenSelectProcessor tokenSelectProcessor) { logWTF(); }

        @Override
        public AuthenticationUi getSessionState() { logWTF(); return null; }

        @Override
        public boolean canReconnect() { logWTF(); return false; }

        @Override
        public void sendBytes(byte[] msg) { logWTF(); }

        // The new Exception only captures the caller's stack trace for the warning; it is never
        // thrown.
        public final void logWTF() {
            LogBridge.warn("AuthenticationHandler.NULL.IAuthenticationController", new Exception());
        }
    };

    /**
     * Gates the extra demo and paper user logging in processProtocolParams; the flag is static and
     * shared by all handlers.
     */
    public static boolean isDebugLogging() {
        return debugLogging;
    }
    public static boolean debugLogging;

    /** Placeholder handler used while no real handler is installed. */
    public static final AuthenticationHandler NULL_HANDLER = new AuthenticationHandler(iAntiDotaNullInstance, false, LogBridge.getLogger()) {
        // NULL_HANDLER is built with install false, so its constructor never touches current; its
        // setters log and return null, while getKeyState and getCurrentToken quietly return null
        // so the static queries report no token and no key.
        @Override
        public EncryptedPayload setKeyState(EncryptedPayload newKeyState) {
            logWTF();
            return null;
        }

        @Override
        public XYZSessionToken startLongTermAuth(EncryptedPayload rKeyExt) {
            logWTF();
            return null;
        }

        @Override
        public XYZSessionToken setToken(XYZSessionToken token) {
            logWTF();
            return null;
        }

        @Override
        public EncryptedPayload getKeyState() { return null; }

        @Override
        public XYZSessionToken getCurrentToken() { return null; }

        @Override
        public void setTokenExpiry(long minutes) { logWTF(); }

        @Override public void resetTokenExpiry() { logWTF(); }

        public final void logWTF() {
            LogBridge.warn("AuthenticationHandler.NULL.", new Exception());
        }
    };

    static {
        // Static initialisers run in text order, so this runs after NULL_HANDLER exists; for the
        // same reason iAntiDotaNullInstance must stay above NULL_HANDLER or the null handler would
        // get a null controller.
        current.set(NULL_HANDLER);
    }

    /** 0: challenge/answer messages, 1: XYZ messages. */
    public int messageMode;

    /**
     * All connection access, UI updates and outgoing bytes go through this controller; the handler
     * holds no transport of its own.
     */
    public final IAuthenticationController controller;

    /**
     * Replaced by each startXYZAuthentication and null before the first one, which is why several
     * methods copy it to a local and test it first.
     */
    public AuthenticationProtocol protocol;

    public final Logger logger;

    /**
     * Parses incoming XYZ packets in processXYZMessage after the 8 byte header is stripped.
     */
    public final XyzMessageFactory messageCodec;

    /**
     * Builds a handler without installing it in current.
     */
    public AuthenticationHandler(IAuthenticationController iAntiDota, Logger logger) {
        this(iAntiDota, false, logger);
    }

    public AuthenticationHandler(IAuthenticationController iAntiDota, boolean install, Logger logger) {
        controller = iAntiDota;
        this.logger = logger;
        messageCodec = new XyzMessageFactory(logger);
        // getAndSet swaps this handler in atomically; when a real handler was installed before,
        // its token and key state are copied, so the new handler continues with them.
        if (install) {
            final AuthenticationHandler anotherCopy = current.getAndSet(this);
            if (anotherCopy != NULL_HANDLER) {
                setToken(anotherCopy.getCurrentToken());
                setKeyState(anotherCopy.getKeyState());
            }
        }
    }

    /** Clears the token of the installed handler. */
    public static void detachCurrent() {
        // Only the token is touched and the handler stays installed; with NULL_HANDLER in place
        // nothing happens, which also avoids its warning.
        AuthenticationHandler anotherCopy = current.get();
        if (anotherCopy != NULL_HANDLER) {
            anotherCopy.setToken(null);
        }
    }

    /** SHA-1 over the username and the given key; null when hashing fails. */
    public static EncryptedPayload digestTokens(final EncryptedPayload rKeyExt, final String username) {
        // Hashes the encoded username and then the key bytes, each with leading zeros stripped, so
        // the 20 byte SHA-1 result depends on that order; any exception, a null username or key
        // included, is logged and yields null instead of propagating.
        EncryptedPayload result = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hashingData = new EncryptedPayload(1, username.getBytes(StandardCharsets.US_ASCII)).toByteArray();
            digest.update(TokenCodingUtil.stripLeadingZeros(hashingData));
            digest.update(TokenCodingUtil.stripLeadingZeros(rKeyExt.toByteArray()));
            result = new EncryptedPayload(1, digest.digest());
        } catch (Exception e) {
            LogBridge.error(e);
        }
        return result;
    }

    /** Installs fixed keys on the installed handler. */
    public static void sendInitialKeys() {
        // Does nothing while NULL_HANDLER is installed; otherwise starts long term auth with a
        // fixed 20 byte payload and then replaces the key state with a fixed 8 byte payload, in
        // that order.
        final AuthenticationHandler current = AuthenticationHandler.current.get();
        if (current != NULL_HANDLER) {
            current.startLongTermAuth(new EncryptedPayload(1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0}));
            AuthenticationHandler.replaceKey(new EncryptedPayload(1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        }
    }

    /**
     * Prepends the 8 byte mobile header: the marker "#%#%" and the body length.
     * @param body - the token payload
     * @return complete encoded version
     */
    public static byte[] wrapWithHeader(final byte[] body) {
        // Layout: bytes 0 to 3 hold the marker, 4 to 7 the first four bytes from
        // ByteEncoder.fromInt, the body starts at 8; a 20 byte body gives 28 bytes, and
        // stripHeader(result, 28) returns the 20 body bytes again.
        final byte[] result = new byte[body.length + 8];

        final byte[] mobileIdentifier = {35, 37, 35, 37};
        System.arraycopy(mobileIdentifier, 0, result, 0, 4);

        final byte[] rawLength = ByteEncoder.fromInt(body.length);
        System.arraycopy(rawLength, 0, result, 4, 4);

        System.arraycopy(body, 0, result, 8, body.length);
        return result;
    }

    /**
     * Both token checks ask whichever handler is installed; with NULL_HANDLER the token is null
     * and the answer is false.
     */
    public static boolean isSoftTokenActive() {
        final XYZSessionToken activeToken = current.get().getCurrentToken();
        return activeToken != null && activeToken.getType() == XYZSessionTokenType.SOFT_TOKEN;
    }

    public static boolean isTstTokenActive() {
        final XYZSessionToken activeToken = current.get().getCurrentToken();
        return activeToken != null && activeToken.getType().isTstToken();
    }

    /**
     * Null when NULL_HANDLER is installed or the installed handler has no token.
     */
    public static XYZSessionToken getActiveToken() {
        return current.get().getCurrentToken();
    }

    /**
     * Returns what the installed handler's setToken returns; NULL_HANDLER logs a warning and
     * returns null.
     */
    public static XYZSessionToken setCurrentToken(final XYZSessionToken newActiveToken) {
        return current.get().setToken(newActiveToken);
    }

    /**
     * Makes the stored token of the data the current token: it is decoded with the current
     * session key.
     */
    public static XYZSessionToken setTokenFromData(LoadedTokenData data) throws SessionCoding.CodingException {
        // Without a key, for example while NULL_HANDLER is installed, the data cannot be decoded
        // and a CodingException is thrown instead of building a token.
        final EncryptedPayload key = getCurrentKey();
        if (key == null) {
            throw new SessionCoding.CodingException("No session key to decode " + data);
        }
        return setCurrentToken(AuthenticationProtocol.buildToken(data, key));
    }

    /**
     * With NULL_HANDLER installed this only logs a warning.
     */
    public static void updateLifetime(long newEstimate) {
        current.get().setTokenExpiry(newEstimate);
    }

    public static void setDebugLogging(boolean value){
        AuthenticationHandler.debugLogging = value;
    }

    /**
     * With NULL_HANDLER installed the null controller returns null without logging.
     */
    public static MobileAuthParams getMobileAuthParams() {
        return current.get() != null ? current.get().controller.getAuthParams() : null;
    }

    public static EncryptedPayload getCurrentKey() {
        return current.get().getKeyState();
    }

    /**
     * Returns the result of setKeyState; with NULL_HANDLER that is null and a warning is logged.
     */
    public static EncryptedPayload replaceKey(final EncryptedPayload newKeyState) {
        return current.get().setKeyState(newKeyState);
    }

    /** Derives a token from a known soft token and the username. */
    public static EncryptedPayload deriveSoftToken(final XYZSessionToken knownToken, final String username, final XYZSessionTokenType type) {
        // The base must be a soft token with encoded bytes: a missing token, missing bytes or
        // another token type throw IllegalStateException; type only appears in the messages, and
        // the hash comes from digestTokens.
        final EncryptedPayload rKeyExt = knownToken != null ? knownToken.getEncodedBytes() : null;
        if (rKeyExt == null) {
            throw new IllegalStateException("Attempt to produce " + type + " while tokenBigInt  is empty!");
        } else if (knownToken.getType() != XYZSessionTokenType.SOFT_TOKEN) {
            throw new IllegalStateException("Attempt to generated token on wrong basis:" + knownToken.getType() + " " + type);
        }
        return digestTokens(rKeyExt, username);
    }

    /**
     * Only permanent or TST types may be requested, and a real handler must be installed;
     * deriveSoftToken then requires its current token to be a soft token.
     */
    public static EncryptedPayload generateToken(final String username, final XYZSessionTokenType forType) {
        if (forType == null || !forType.isPermanentOrTstToken()) {
            throw new IllegalStateException("Unsupported token type!" + forType);
        }
        final AuthenticationHandler instance = current.get();
        if (instance == NULL_HANDLER) {
            throw new IllegalStateException("AuthenticationHandler is missing!");
        }
        return deriveSoftToken(instance.getCurrentToken(), username, forType);
    }

    /**
     * Reverses wrapWithHeader by copying message bytes 8 up to len and ignoring anything past len;
     * len 8 gives an empty array, and a len outside 8 to message.length throws
     * IllegalArgumentException.
     */
    public static byte[] stripHeader(byte[] message, int len) {
        if (message == null || len < 8 || len > message.length) {
            throw new IllegalArgumentException("Invalid message length: " + len);
        }
        byte[] xyzMessageBuffer = new byte[len - 8];
        System.arraycopy(message, 8, xyzMessageBuffer, 0, xyzMessageBuffer.length);
        return xyzMessageBuffer;
    }

    /**
     * getAndSet makes removal atomic, so only the caller that actually removed a handler resets
     * its keys; a second call finds NULL_HANDLER and does nothing.
     */
    public static void resetAuthentication() {
        final AuthenticationHandler current = AuthenticationHandler.current.getAndSet(NULL_HANDLER);
        if (current != NULL_HANDLER) {
            current.resetKeys();
            LogBridge.log("Auth keys reset done", true);
        }
    }

    /**
     * Not guarded: with NULL_HANDLER installed, resetTokenExpiry only logs a warning.
     */
    public static void resetKeys2() {
        final AuthenticationHandler instance = AuthenticationHandler.current.get();
        instance.resetTokenExpiry();
    }

    /**
     * Keeps the current token when its type matches the given token data, else replaces it.
     */
    public static void updateKonResume(LoadedTokenData token4selection) {
        // Nothing changes before a protocol exists, because the replacement is built with the
        // protocol's conversion key; the error log says which part is absent. Matching types keep
        // the current token, and a null current token or a different type builds a new one from
        // the data.
        final AuthenticationHandler instance = AuthenticationHandler.current.get();
        if (instance != null && instance.protocol != null) {
            final XYZSessionToken currentK = instance.getCurrentToken();
            if (currentK != null && currentK.getType() == token4selection.getType()) {
                instance.logger.log(String.format("updateKonResumeIfNeeded: keep existing K:%s", currentK.getType().name()), true);
            } else {
                final XYZSessionToken replacementK = AuthenticationProtocol.buildToken(token4selection, instance.protocol.getConversionKey());
                instance.setToken(replacementK);
                instance.logger.log(String.format("updateKonResumeIfNeeded: replaced K %s by %s", currentK != null ? currentK.getType().name() : null, replacementK.getType().name()), true);
            }
        } else {
            LogBridge.error("updateKonResumeIfNeeded: " + (instance == null ? "AuthenticationHandler is missing!" : "AuthenticationProtocol is missing!"));
        }
    }

    /**
     * Every UI update in this class goes through here, so the controller must return an
     * AuthenticationUi.
     */
    public final AuthenticationUi getSessionState() {
        return controller.getSessionState();
    }

    public final String getUsername() {
        return controller.getUsername();
    }

    /**
     * Keys are reset and the start marked before selection, so the handler is left freshly started
     * even when no token data is found; that failure shows as a prompt entry with code 100. The
     * int argument shadows the protocol field and is only a version number.
     */
    public final void startTokenAuth(int protocol, AuthConfig config, EncryptedPayload rKeyExt, TokenSelector tokenSelector, String errorMessage) {
        resetKeys();
        setAuthStarted(true);

        final LoadedTokenData tokenData = selectTokenData(tokenSelector);
        if (tokenData != null) {
            startXYZAuthentication(protocol, rKeyExt, config, tokenData);
        } else {
            logger.log(errorMessage, true);
            notifySuccess(new LogEntry(100, "", "auth:internal error", false));
        }
    }

    /**
     * notifyError and notifySuccess are the UI hooks; notifySuccess also carries the failure
     * prompts of this class, as in fail and startTokenAuth.
     */
    @Override
    public void notifyError(AuthenticationProtocol.AuthenticationErrorCode code) {
        getSessionState().showError(code);
    }

    @Override
    public void notifySuccess(LogEntry entry) {
        getSessionState().showPrompt(entry);
    }

    /**
     * The field is read once, so the check and the use see the same protocol even if it is
     * replaced meanwhile; clearing flagged and enabled sends the next completion in onMessage down
     * the reset-and-succeed branch.
     */
    public final void disableProtocolFlags() {
        final AuthenticationProtocol protocol = this.protocol;
        if (protocol != null) {
            protocol.setFlagged(false);
            protocol.setEnabled(false);
        }
    }

    @Override
    public void fail(String text, Exception e) {
        // Example: fail("x", null) shows "x"; with an exception it shows "x - " followed by the
        // exception's toString.
        final String errorStatus = text + (e == null ? "" : " - " + e);
        notifySuccess(new LogEntry(errorStatus, "auth:internal error"));
    }

    public final void sendAuthenticationRequest() {
        // The request carries the connection's login name and is framed under class id 1690; any
        // failure, a missing connection included, goes to reportFailure instead of propagating.
        try {
            final AuthenticationRequest request = new AuthenticationRequest(getConnection().getLoginName());
            sendBytes(new MessageHeader(1690, request.encode()).encode());
            if (XyzMessage.isLoggingEnabled()) {
                logger.log("authenticationRequest sent ", true);
            }
        } catch (Exception exc) {
            reportFailure("Failed to send AuthenticationRequest - " + exc);
        }
    }

    public final void sendChallengeAnswer(TokenMessage challenge) {
        // The answer is the first 16 challenge bytes XOR the first 16 bytes of the transformed
        // password, transformed again and sent with the challenge under class id 1692; fewer than
        // 16 bytes on either side raises an index exception that ends in reportFailure.
        try {
            final byte[] challengeBytes = challenge.getTokenBytes();
            final CryptoProvider cipher = CryptoProvider.getInstance();
            final byte[] mobilePasswordBytes = cipher.transform(getConnection().getPassword().getBytes());

            byte[] resultBytes = new byte[16];
            for (int index = 0; index < 16; index++) {
                resultBytes[index] = (byte) (challengeBytes[index] ^ mobilePasswordBytes[index]);
            }
            resultBytes = cipher.transform(resultBytes);
            final TypedPayload authAnswer = new TypedPayload(resultBytes, challenge.getChallenge());
            sendBytes(new MessageHeader(1692, authAnswer.toBytes()).encode());
            if (XyzMessage.isLoggingEnabled()) {
                logger.log("challengeAnswer sent", true);
            }
        } catch (Exception exc) {
            reportFailure("Failed to send challenge answer - " + exc);
        }
    }

    /**
     * getConnection and sendBytes pass straight through to the controller.
     */
    public final AccountConnection getConnection() {
        return controller.getConnection();
    }

    public final void sendBytes(byte[] mimic) {
        controller.sendBytes(mimic);
    }

    /** Picks token data from the connection, falling back to the controller's list. */
    public final LoadedTokenData selectTokenData(TokenSelector selector) {
        // The connection's list is tried first, and the controller's list is used when the
        // connection list is empty or the selector finds nothing in it. The selector then runs
        // again on the chosen list, so the result is null only when that list is empty or holds no
        // match.
        LoadedTokenDataList combined;
        final LoadedTokenDataList extended = getConnection().getTokenDataList();
        LoadedTokenData selection = (LoadedTokenData) selector.select(extended);
        if (StringUtils.isEmpty(extended) || selection == null) {
            combined = controller.getTokenData();
        } else {
            combined = extended;
        }
        return StringUtils.isEmpty(combined) ? null : (LoadedTokenData) selector.select(combined);
    }

    /**
     * Does nothing before a protocol exists; the token bytes are logged only in masked form.
     */
    public void logProtocolState(final String fullyQualifiedMethodName) {
        final AuthenticationProtocol protocol = this.protocol;
        if (protocol == null) {
            return;
        }
        final XYZSessionToken activeToken = protocol.getToken();
        logger.log(fullyQualifiedMethodName + ": " + (activeToken != null ? activeToken.getType() + " " + XYZSessionToken.maskedToken(activeToken.getEncodedBytes()) : "null"), true);
    }

    @Override
    public boolean tryFingerprint(int maxXyzVersion, AuthConfig cfgUsed, EncryptedPayload pc) {
        // Only a TST token counts. When one is found and its data encryption is not PC_READY,
        // migrateToTst starts token selection and true is returned; otherwise false is returned
        // and nothing starts.
        final LoadedTokenData permanentData = selectTokenData(new TokenSelector() {
            @Override
            public Object select(Object o) {
                return pick((LoadedTokenDataList) o);
            }

            public LoadedTokenData pick(LoadedTokenDataList list) {
                return list.getTstToken();
            }
        });
        final boolean result;
        if (permanentData != null && permanentData.getData().getEncryption() != TokenByteData.ENCRYPTION.PC_READY) {
            migrateToTst(maxXyzVersion, cfgUsed, pc);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public final void handleAuthMessage(byte[] message, int len) {
        // 12 bytes is the minimum: the 8 header bytes plus the 4 byte class id.
        if (message == null || len < 12 || len > message.length) {
            reportFailure("Received message with invalid length " + len);
            return;
        }
        // The class id sits in bytes 8 to 11, right after the header. The challenge parser reads the
        // whole packet, header included, from offset 0; the result parser starts at the class id.
        final byte[] rawClassId = new byte[4];
        for (int index = 0; index < 4; index++) {
            rawClassId[index] = message[index + 8];
        }
        final int classId = ByteDecoder.toInt(rawClassId);
        switch (classId) {
            case 1691:
                if (XyzMessage.isLoggingEnabled()) {
                    logger.log("Received AUTH_CHALLENGE_PACKET", true);
                }
                final TokenMessage challenge = new TokenMessage();
                // A challenge that fails to parse is reported instead of answered.
                if (challenge.parseMessage(len, message, 0)) {
                    sendChallengeAnswer(challenge);
                } else {
                    reportFailure("Parsit() failed");
                }
                break;

            case 1693:
                if (XyzMessage.isLoggingEnabled()) {
                    logger.log("Received AUTH_RES", true);
                }
                final ServerAuthMessage serverAuthMessage = new ServerAuthMessage();
                serverAuthMessage.parse(len, message, 8);
                // An accepted result reports success to the controller; a rejected one only hides
                // the progress display, and no error is raised here.
                if (serverAuthMessage.isAccepted()) {
                    controller.onAuthSucceeded();
                } else {
                    getSessionState().hideProgress();
                }
                break;

            default:
                // Unknown class ids end in reportFailure rather than being dropped quietly.
                reportFailure("Received unknown class id " + classId);
        }
    }

    public void processMessage(byte[] message, int len) throws UnsupportedEncodingException {
        // messageMode is set by processProtocolParams; any value other than 0 or 1 drops the
        // packet silently.
        if (messageMode == 0) {
            handleAuthMessage(message, len);
        } else if (messageMode == 1) {
            processXYZMessage(message, len);
        }
    }

    public void processProtocolParams(String tailPresent, String params, Map headers) {
        // Fields in params are read strictly in order: mode, the fields parseConfig consumes,
        // logoff time, long password bitmap from version 18, pc key from version 8, feature list,
        // demo user from version 19 and paper user from version 22. The reconnect check only
        // reports a SILENT error, and parsing continues below.
        if (!controller.canReconnect()) {
            logger.warn("Interrupting authentication since reconnect is not allowed!");
            notifyError(AuthenticationProtocol.AuthenticationErrorCode.SILENT);
        }
        final StringSplitter splitter = new StringSplitter(params, ";");
        // The mode stays 0 when params has no field; a non-numeric first field throws
        // NumberFormatException out of this method.
        messageMode = 0;
        if (splitter.hasNext()) {
            messageMode = Integer.parseInt(splitter.next());
        }
        if (XyzMessage.isLoggingEnabled()) {
            logger.log("Received NS_AUTH_START: " + messageMode, true);
        }
        // Mode 0 only sends the challenge/answer request; the remaining fields are read only in
        // other modes.
        if (messageMode == 0) {
            sendAuthenticationRequest();
        } else {
            final int maxXyzVersion = Integer.parseInt(tailPresent);
            final AuthConfig cfgUsed = AuthenticationHandler2.parseConfig(maxXyzVersion, splitter, headers);
            final MobileAuthParams authParams = controller.getAuthParams();
            if (authParams != null) {
                authParams.setConfig(cfgUsed);
            }
            if (splitter.hasNext()) {
                // milliseconds until logoff, converted to whole days
                final long tillLogoff = Long.parseLong(splitter.next());
                // Example: 3 days plus 5 hours (277200000 ms) gives 3 + 1 = 4 days; 0 or less sets
                // the lifetime to -1; 14 full days or more gives 15 or more and leaves it unset.
                // This applies only when the config limits logoff.
                final long tillLogoffInDaysMax14 = (tillLogoff / (1000 * 60 * 60 * 24)) + 1;
                if (cfgUsed.isLogoffLimited()) {
                    if (tillLogoff <= 0) {
                        controller.setKonLifetime(-1);
                    } else if (tillLogoffInDaysMax14 <= 14) {
                        controller.setKonLifetime(tillLogoffInDaysMax14);
                    }
                }
            }
            // Bit 0 of the bitmap allows long passwords, so 5 allows and 4 restricts; an
            // unparsable field or a version below 18 leaves 0, which restricts. The result goes to
            // a static flag shared by all handlers.
            long longPasswordBitMap = 0L;
            if (maxXyzVersion >= 18) {
                final String masked = splitter.next();
                try {
                    longPasswordBitMap = Long.parseLong(masked);
                } catch (NumberFormatException e) {
                    logger.warn("Failed to parse auth bitmask : " + masked);
                }
            }
            AuthenticationHandler2.sessionActive = (longPasswordBitMap & 1) > 0;
            logger.log(String.format("Long pwd is %s", sessionActive ? "allowed" : "restricted"), true);

            EncryptedPayload k2 = null;
            // The pc field becomes k2 only from version 8 on; a decode failure is logged and k2
            // stays null, and startAuth receives it that way.
            if (maxXyzVersion >= 8 && splitter.hasNext()) {
                final String maybeK2 = splitter.next();
                try {
                    k2 = new EncryptedPayload(maybeK2, 10);
                } catch (Exception exc) {
                    logger.warn("Failed to decode pc:" + maybeK2);
                }
            }
            // From here empty fields are kept, so an empty feature field still holds its place and
            // the demo and paper user names after it are not shifted.
            splitter.setKeepEmpty(true);

            // When supported, the feature list is always replaced: by an empty list if the field
            // is missing or empty, otherwise by its comma-separated parts in order.
            if (AuthenticationHandler2.supportsFeatureList(maxXyzVersion)) {
                final List features = new LinkedList();
                if (splitter.hasNext()) {
                    final String tail = splitter.next();
                    if (StringUtils.isNotEmpty(tail)) {
                        final StringSplitter forked = new StringSplitter(tail, ",");
                        while (forked.hasNext()) {
                            final String maybeX = forked.next();
                            features.add(maybeX);
                        }
                    }
                }
                cfgUsed.setExtraFeatures(features);
            }

            if (maxXyzVersion >= 19 && splitter.hasNext()) {
                cfgUsed.setDemoUserName(splitter.next());
            }

            if (maxXyzVersion >= 22 && splitter.hasNext()) {
                cfgUsed.setPaperUserName(splitter.next());
            }

            final String demoUserName = cfgUsed.getDemoUserName();
            final String paperUserName = cfgUsed.getPaperUserName();

            // Non-empty names are pushed to the connection; empty ones leave it unchanged.
            if (StringUtils.isNotEmpty(demoUserName)) {
                final AccountConnection currentConn = getConnection();
                currentConn.setDemoUser(demoUserName);
                if (isDebugLogging()) {
                    logger.log(String.format("modDemoUser: In AuthenticationHandler.processProtocolParams(): CCP sent demoUser %s for originalUser %s", demoUserName, currentConn.getOriginalUser()), true);
                }
            }

            if (StringUtils.isNotEmpty(paperUserName)) {
                final AccountConnection currentConn = getConnection();
                currentConn.setPaperUser(paperUserName);
                if (isDebugLogging()) {
                    logger.log(String.format("mapProdToPaper: In AuthenticationHandler.processProtocolParams(): CCP sent paperUser %s for prodUser %s", paperUserName, currentConn.getOriginalUser()), true);
                }
            }

            // The last argument is the inverse of the controller's downgrade permission.
            startAuth(maxXyzVersion, cfgUsed, k2, authParams, false, !controller.isDowngradeAllowed());
        }
    }

    public final void processXYZMessage(byte[] message, int messageLength) throws UnsupportedEncodingException {
        // Uses the same bounds as stripHeader, checked here so a bad length is reported through
        // reportFailure instead of thrown.
        if (message == null || messageLength < 8 || messageLength > message.length) {
            reportFailure("Received XYZ message with invalid length " + messageLength);
            return;
        }
        final byte[] xyzMessageBuffer = stripHeader(message, messageLength);
        // protocol must already have been created by startXYZAuthentication; the parsed message is
        // handed to it together with protocolListener.
        final XyzMessage xyzMessage = messageCodec.parse(xyzMessageBuffer);
        if (XyzMessage.isLoggingEnabled()) {
            logger.log("processXYZMessage-received: " + xyzMessage.getTypeName() +
                    " protocol version: " + protocol.getVersion() + ", #" + xyzMessage.getNumber(), true);
        }
        getSessionState().setProgress(xyzMessage.getBody());
        xyzMessage.process(protocol, protocolListener);
        logger.log("processXYZMessage-processed: #" + xyzMessage.getNumber(), XyzMessage.isLoggingEnabled());
    }

    public void startXYZAuthentication(int protocolVersion, EncryptedPayload k2, AuthConfig cfgUsed, LoadedTokenData td) {
        try {
            // A fresh protocol is built on each call and seeded with the current token, so no
            // state of an earlier protocol is reused.
            protocol = new AuthenticationProtocol(getConnection(), getUsername(), logger);
            protocol.setVersion(protocolVersion);
            protocol.setToken(getCurrentToken());
            final List activeBindings = cfgUsed.getActiveBindings();
            protocol.setActiveBindings(activeBindings);

            final List movingTokens = cfgUsed.getMovingTokens();
            protocol.setMovingTokens(movingTokens);
            final List selectableTokens = cfgUsed.getFeatures();
            protocol.setPermissions(selectableTokens);
            // More than one selectable feature marks the protocol flagged: the method stays
            // AuthToken.EMPTY until the user picks in selectSecondFactor; with one or none, the
            // config's current feature is used directly.
            protocol.setFlagged(selectableTokens.size() > 1);

            final AuthToken selectedToken = protocol.isFlagged() ? AuthToken.EMPTY : cfgUsed.getCurrentFeature();
            protocol.setMethod(selectedToken.getToken());
            protocol.setSuffix(selectedToken.getSuffix());
            protocol.setSubType(selectedToken.getTokenSubtype());

            final int hostVerdict = cfgUsed.getXyzMaskId();
            protocol.setXyzMaskId(hostVerdict);

            protocol.setClientKey(k2);
            // a stored token (soft level of the config) is converted into the session key with the key of the start
            protocol.setStage(cfgUsed.getSoftLevel());
            protocol.setConversionKey(k2);
            // Token data is chosen in this order: the explicit td; otherwise, when the host names
            // a mask id and no token is current, a stored token of that type from the connection
            // list, then from the controller list.
            if (td != null) {
                protocol.setLoadedToken(td);
            } else if (hostVerdict != 0 && getCurrentToken() == null) {
                final int profiledMaskId = hostVerdict;
                final LoadedTokenData contextData = protocol.getLoadedToken();
                final XYZSessionTokenType profiledType = XYZSessionTokenType.byXyzMaskId(profiledMaskId);
                // contextData comes from the freshly built protocol; it is replaced when missing
                // or when its mask id differs.
                final boolean storedMismatched = contextData != null && contextData.getType().xyzMaskId() != profiledType.xyzMaskId();
                if (storedMismatched || contextData == null) {
                    LoadedTokenData contextMatch = null;
                    final LoadedTokenDataList extendedScope = getConnection().getTokenDataList();
                    if (!StringUtils.isEmpty(extendedScope)) {
                        contextMatch = extendedScope.get(profiledType);
                    }
                    if (contextMatch == null) {
                        final LoadedTokenDataList combinedScope = controller.getTokenData();
                        if (!StringUtils.isEmpty(combinedScope)) {
                            contextMatch = combinedScope.get(profiledType);
                        }
                    }
                    // A missing match or a TST match aborts: keys are reset, the start is marked,
                    // and the CodingException thrown here is caught below and shown as a code 100
                    // prompt.
                    final boolean contextUnusable = contextMatch != null && contextMatch.getType().isTstToken();
                    if (contextMatch == null || contextUnusable) {
                        resetKeys();
                        setAuthStarted(true);
                        throw new SessionCoding.CodingException(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" FAILED \"%s\"", cfgUsed, contextMatch));
                    } else {
                        protocol.setLoadedToken(contextMatch);
                        logger.log(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" applied \"%s\"", cfgUsed, contextMatch), true);
                    }
                }
            }
            // The key state is set before startAuthentication, so callbacks fired during the start
            // already see k2; onAuthParamsReceived runs only when the start did not throw.
            setKeyState(k2);

            protocol.startAuthentication(protocolListener);

            controller.onAuthParamsReceived(cfgUsed);
        } catch (SessionCoding.CodingException exc) {
            logger.warn(exc.getMessage());
            notifySuccess(new LogEntry(100, "", "auth:internal error", false));
        } catch (Exception exc) {
            reportFailure("Failed to send AUTH_QUERY - " + exc);
        }
    }

    @Override
    public void migrateToTst(final int protocolVersionFlagged, final AuthConfig cfgUsed, final EncryptedPayload k2) {
        // Deferred: the controller later calls loadTokens with stored tokens, and only then are
        // keys reset and XYZ authentication started with their TST token; the returned boolean
        // tells whether authentication started.
        controller.requestTokenSelection(new TokenSource() {
            @Override
            public boolean loadTokens(final LoadedTokenDataList knownStoredTokens) {
                MobileAuthParams authParams = controller.getAuthParams();
                if (authParams != null) {
                    // The auth params are refreshed before authentication restarts, and the log
                    // records them before and after.
                    final String previousParams = authParams.toString();
                    authParams.refresh();
                    logger.log(String.format("BaseAuthenticationHandler.processProtocolConfig: Client logged with %s but Backend requested to login with '%s', including ST to publish, new '%s'", previousParams, cfgUsed, authParams), true);
                }
                final LoadedTokenData extendedScopeToken = StringUtils.isEmpty(knownStoredTokens) ? null : knownStoredTokens.getTstToken();
                resetKeys();
                setAuthStarted(true);
                boolean result;
                if (extendedScopeToken == null) {
                    logger.log("TST authentication failed locally. No downgrade to PST is possible.", true);
                    notifySuccess(new LogEntry(100, "", "No downgrade to PST is possible", false));
                    result = false;
                } else {
                    startXYZAuthentication(protocolVersionFlagged, k2, cfgUsed, extendedScopeToken);
                    result = true;
                }
                return result;
            }

            @Override
            public AccountConnection getConnection() {
                return controller.getConnection();
            }
        });
    }

    @Override
    public void doAuth(int protocol, EncryptedPayload k2, AuthConfig cfgUsed) {
        // Starts without explicit token data, so the mask id lookup in startXYZAuthentication may
        // supply the stored token.
        startXYZAuthentication(protocol, k2, cfgUsed, null);
    }

    public void selectSecondFactor() {
        // Hands the protocol's permissions to the controller. selectToken applies the chosen
        // token, clears the protocol flags so onMessage does not ask again, and starts the chosen
        // method; a failed start is reported, not thrown.
        controller.onSessionStart(new TokenSelectProcessor(protocol.getPermissions(), protocol.buildIdentifier()) {
            @Override
            public void selectToken(AuthToken authToken) {
                AuthenticationHandler.this.logger.log("AuthenticationHandler.selectSecondFactor onSelected:" + authToken, true);
                AuthenticationHandler.this.protocol.setMethod(authToken.getToken());
                AuthenticationHandler.this.protocol.setSuffix(authToken.getSuffix());
                AuthenticationHandler.this.protocol.setSubType(authToken.getTokenSubtype());

                AuthenticationHandler.this.disableProtocolFlags();
                try {
                    AuthenticationHandler.this.protocol.startMethod(AuthenticationHandler.this.protocolListener);
                } catch (Exception exc) {
                    AuthenticationHandler.this.reportFailure(String.format("AuthenticationHandler.selectSecondFactor->startTokenAuthentication with %s failed.", authToken));
                }
            }

            @Override
            public EncryptedPayload perform() {
                // Progress is set to 90 before the result is queued.
                AuthenticationHandler.this.getSessionState().setProgress(90);
                return queueResult(AuthenticationHandler.this.protocol, AuthenticationHandler.this.protocolListener, AuthenticationHandler.this.logger);
            }

            @Override
            public void handleMessage(String message) {
                // Messages arriving here are only logged as unexpected.
                AuthenticationHandler.this.logger.warn(String.format("AuthenticationHandler.onResponse unexpected '%s':", message));
            }
        });
    }

    public final void sendXYZMessage(XyzMessage xyzMessage) {
        // Encode or send failures are reported, not thrown; the log line reads the protocol
        // version, so protocol must exist when logging is on.
        try {
            sendBytes(xyzMessage.encode());
            if (XyzMessage.isLoggingEnabled()) {
                logger.log("sendXYZMessage: " + xyzMessage.getTypeName() +
                        " protocol version: " + protocol.getVersion() + ", #" + xyzMessage.getNumber(), true);
            }
        } catch (Exception exc) {
            reportFailure("Failed to send XYZ message - " + exc);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public void cancelAuthentication() {
        // Copies the field as disableProtocolFlags does; without a protocol there is nothing to
        // cancel.
        final AuthenticationProtocol protocol = this.protocol;
        if (protocol != null) {
            protocol.cancel();
        }
    }

    @Override
    public void migrateToSoft(final int protocolVersion, final AuthConfig config, final EncryptedPayload k2) {
        // migrateToSoft and downgradeToPermanent both go through startTokenAuth and differ only in
        // which stored token the selector picks and the message logged when none is found.
        startTokenAuth(protocolVersion, config, k2, new TokenSelector() {
            @Override
            public Object select(Object o) {
                return pick((LoadedTokenDataList) o);
            }

            public LoadedTokenData pick(LoadedTokenDataList list) {
                return list.getSoftToken();
            }
        }, "ST authentication failed locally. No ST auth is possible.");
    }

    @Override
    public void downgradeToPermanent(final int protocolVersion, final AuthConfig config, final EncryptedPayload k2) {
        startTokenAuth(protocolVersion, config, k2, new TokenSelector() {
            @Override
            public Object select(Object o) {
                return pick((LoadedTokenDataList) o);
            }

            public LoadedTokenData pick(LoadedTokenDataList list) {
                return list.getPermToken();
            }
        }, "PST authentication failed locally. No downgrade to PST is possible.");
    }

    /**
     * Everything the handler needs from its host: connection and stored tokens, the UI, the byte
     * channel and a callback for each authentication outcome; NULL_HANDLER uses a version that
     * logs unexpected calls.
     */
    public interface IAuthenticationController {
        boolean isDowngradeAllowed();

        void onSessionStart(TokenSelectProcessor tokenSelectProcessor);

        void onAuthMessage(AuthProcessor authMsgProc, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo);

        boolean canReconnect();

        void onAuthParamsReceived(AuthConfig cfgUsed);

        MobileAuthParams getAuthParams();

        void onAuthResponse(PlatinumProcessor authResult);

        void onAuthRequest(AuthProcessor authProcessor);

        void onAuthEvent(PasskeyProcessor event);

        void onAuthData(BingoProcessor result);

        void onAuthFailure();

        void onAuthSucceeded();

        void onAuthError(String errorInfo);

        AccountConnection getConnection();

        LoadedTokenDataList getTokenData();

        void requestTokenSelection(TokenSource token4selection);

        String getUsername();

        AuthenticationUi getSessionState();

        /**
         * Receives the encoded packets from sendAuthenticationRequest, sendChallengeAnswer and
         * sendXYZMessage.
         */
        void sendBytes(byte[] msg);

        /**
         * processProtocolParams calls this with whole days, or with -1 when the server reports no
         * time left.
         */
        void setKonLifetime(long secs);
    }
}
