/*
 * Holds the authentication state of one login on an account connection: the chosen method and
 * subtype, the protocol version, the phase and stage, the keys, and the session token.
 * startAuthentication picks the first message and delivers it through the callback's onMessage.
 * Once a stage is set, that message is a DebitCardEntry carrying the converted token. While the
 * phase is 0 it is the method-specific message from startMethod, and otherwise it is an
 * AccountMenuSubscription. Messages such as AuthenticationMessageSWTK read and write this object's
 * subtype, version, read-only flag and state while they run. The token is derived by
 * convertTokenToK or derivePermanentSha1, and cancel resets the flow's state.
 */
package com.connection.auth2;

import app.auth.AuthToken;
import com.connection.connect.AccountConnection;
import app.logging.EncryptedPayload;
import app.logging.LogBridge;
import app.logging.Logger;
import app.logging.StringUtils;
import java.util.List;
import timing.AppState;

public class AuthenticationProtocol {


    /**
     * Appended after the subtype by buildIdentifier and describeSubType.
     */
    public String suffix;
    public List permissions;
    /**
     * Gates optional behaviour: from 15, describeSubType returns a payload, and from 36, the SWTK
     * one-time-code path is used.
     */
    public int version = 0;
    public boolean readOnly;
    public boolean flagged = false;
    public boolean enabled = false;
    /**
     * When 0 together with a stage of 0, startAuthentication runs startMethod; needsSecondFactor
     * requires it to be non-zero.
     */
    public int phase = 0;
    /**
     * Chooses the first message in startMethod: 3, 4, 5 and 6 have messages, and any other value
     * sends null.
     */
    public int method = 0;
    public int subType = 0;

    public EncryptedPayload clientKey = null;
    public EncryptedPayload sha1Key = null;
    public EncryptedPayload pinKey = null;
    public EncryptedPayload authKey = null;

    public EncryptedPayload encryptionKey = null;
    public EncryptedPayload signingKey = null;
    /**
     * Holds the last code channel requested by AuthenticationMessageSWTK; the OTP processor's
     * isChannelBlocked compares it with the token flags.
     */
    public int state;
    /**
     * A non-zero value makes startAuthentication convert the token and send a DebitCardEntry
     * instead of starting the method.
     */
    public int stage = 0;

    public LoadedTokenData getLoadedToken() {
        return this.loadedToken;
    }

    /**
     * Taken from the connection at construction; convertTokenToK derives the session token from
     * it.
     */
    public LoadedTokenData loadedToken;

    public XYZSessionToken getToken() {
        return this.token;
    }

    /**
     * Stays null until convertTokenToK or derivePermanentSha1 sets it, and convertTokenToK acts
     * only while it is null.
     */
    public XYZSessionToken token = null;
    public EncryptedPayload conversionKey = null;


    /**
     * Receives the messages to send and the events of a login. onMessage gets null when there is
     * nothing to send, as in startMethod's default case and after each SWTK response.
     */
    public interface AuthenticationCallback {
        void onMessage(XyzMessage xyzMessage);

        void onTokenReceived(String securityCode);

        void startProcessor(AuthProcessor processor);

        void onStatus(PasskeyProcessor statusProcessor);

        void onInfo(String info);

        void onError(AuthenticationErrorCode errorCode);

        void onCancel();

        void onRetry();

        void onComplete();

        void onChallenge(PlatinumProcessor challengeProcessor);

        void onResponse(BingoProcessor responseProcessor);

        void startOneTimePassCode(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo);
    }

    public final Logger log;
    public final String userId;
    public final AccountConnection connection;
    public List activeBindings;
    public List movingTokens;
    public int xyzMaskId;

    public enum AuthenticationErrorCode {
        SECURE_CODE_CARD_HAS_EXPIRED,
        INCORRECT_SECURITY_CODE,
        INCORRECT_MOBILE_AUTH_APP_CODE,
        READ_ONLY_LOGIN_FAILED,
        TST_LOGIN_FAILED,
        DISCONNECTED_BY_CONCURRENT,
        SILENT,
        INTERNAL_ERROR;
    }


    /**
     * Reads the loaded token from the connection at once, so connection must be non-null here.
     */
    public AuthenticationProtocol(AccountConnection connection, String userIdParam, Logger logger) {
        log = logger;
        this.connection = connection;
        userId = userIdParam;
        loadedToken = connection.getToken();
    }

    /**
     * Encodes the loaded raw bytes with the key and wraps the result with the loaded type and
     * flags. Byte data that is not PC_READY only logs a warning and is encoded anyway.
     */
    public static XYZSessionToken buildToken(LoadedTokenData loadedTokenData, EncryptedPayload key) {
        TokenByteData tokenByteData = loadedTokenData.getData();
        if(tokenByteData.getEncryption() != TokenByteData.ENCRYPTION.PC_READY){
             LogBridge.warn("Attempt to produce token on not ready byte data!");
        }
        EncryptedPayload key2 = key;
        byte[] rawTokenData = tokenByteData.getData();
        EncryptedPayload encodedTokenOutput = TokenCodingUtil.encodeToken(rawTokenData, key2);
        XYZSessionTokenType rawToken =  loadedTokenData.getType();
        long rawTokenSource =  loadedTokenData.getFlags();
        return XYZSessionToken.create(encodedTokenOutput,
                rawToken, rawTokenSource);
    }

    public int getState(){
        return this.state;
    }

    public void setState(int state){
        this.state = state;
    }

    public void closeConnection() {
        if (this.connection != null) {
            this.connection.close();
        }
    }

    public EncryptedPayload getSigningKey() {
        return signingKey;
    }

    public void setSigningKey(final EncryptedPayload signingKey) {
        this.signingKey = signingKey;
    }

    /**
     * Example: method 4, subtype 2 and suffix "a" give "4.2a". A subtype that AppState reports as
     * unset, or a blank suffix, is left out, so the result is at least the method number.
     */
    public String buildIdentifier() {
        final StringBuilder builder = new StringBuilder(method + "");
        if (!AppState.isUnset(subType)) {
            builder.append(".").append(subType);
        }
        if (!AppState.isBlank(suffix)) {
            builder.append(suffix);
        }
        return builder.toString();
    }


    /**
     * Acts only when a conversion key exists and no token is set yet, and does nothing without a
     * loaded token. A loaded token already flagged as K is rewrapped from its raw bytes, with
     * leading zeros stripped and source 2. Any other token is encoded with the conversion key
     * through buildToken.
     */
    public final void convertTokenToK() {
        if ((conversionKey != null) && (token == null)) {
            LoadedTokenData loadedTokenData = this.loadedToken;
            if(loadedTokenData == null) return;
            long tokenFlags = loadedTokenData.getFlags();
            if (XYZSessionToken.hasKTokenFlag(tokenFlags)) {
                log.log("Skipped K-conversion, is already K", true);

                EncryptedPayload loadedTokenVal = new EncryptedPayload(1,
                        TokenCodingUtil.stripLeadingZeros(loadedTokenData.getData().getData()));
                token = XYZSessionToken.create(loadedTokenVal,
                        loadedTokenData.getType(), 2L);
            }else{
                token = buildToken(loadedTokenData,conversionKey);
            }
            if (AuthenticationHandler.isDebugLogging()) {
                LogBridge.log("Token set:" + token, true);
            }
        }
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Stage takes precedence over phase: any non-zero stage sends the debit card entry, even when
     * the phase is 0.
     */
    public void startAuthentication(AuthenticationCallback callback) {
        XyzMessage msg = null;
        if (stage != 0) {
            convertTokenToK();
            // convertTokenToK can leave the token null, and the message is built with whatever
            // token is current.
            msg = new DebitCardEntry(1, token, log);
        } else if (phase == 0) {
            startMethod(callback);
            return;
        } else {
            msg = new AccountMenuSubscription(1, log);
        }
        callback.onMessage(msg);
    }

    /**
     * Methods 0 to 2 and unknown values send null through onMessage. Method 4 can also yield null
     * when the SWTK code flow started directly, and method 5 passes describeSubType, which is null
     * below version 15.
     */
    public void startMethod(AuthenticationCallback callback) {
        XyzMessage msgInit = null;
        switch (method) {
            case 5:
                msgInit = new AuthorizationCallback(1, describeSubType(), log);
                break;
            case 4:
                msgInit = AuthenticationMessageSWTK.createOrStart(callback, this, log);
                break;
            case 6:
                msgInit = new AccountRelatedDataSubscription(1, log);
                break;
            case 3:
                msgInit = new ColorScheme(1, log);
                break;
            case 0:
            case 1:
            case 2:
            default:
                break;
        }
        callback.onMessage(msgInit);
    }


    public void setReadOnly(boolean b) {
        this.readOnly = b;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public int getMethod() {
        return this.method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getSubType() {
        return this.subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public List getPermissions() {
        return this.permissions;
    }

    public void setPermissions(List permissions) {
        this.permissions = permissions;
    }

    /**
     * Uses the alternate region when the connection reports one, and lowercases the result; a null
     * region becomes an empty string.
     */
    public String getRegionCode() {
        return StringUtils.nullToEmpty((this.connection.isAlternateRegion()) ? this.connection.getAlternateRegion() : this.connection.getRegion()).toLowerCase();
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public EncryptedPayload getEncryptionKey() {
        return this.encryptionKey;
    }

    public void setEncryptionKey(EncryptedPayload encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * True only when a phase is under way, the method is still 0, and there are at least two
     * permissions, none of which is AuthToken.EMPTY.
     */
    public boolean needsSecondFactor() {
        return (this.phase != 0) && !StringUtils.isEmpty(this.permissions)
                && !this.permissions.contains(AuthToken.EMPTY)
                && (this.permissions.size() > 1)
                && (method == 0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public EncryptedPayload getAuthKey() {
        return authKey;
    }

    public void setAuthKey(EncryptedPayload authKey) {
        this.authKey = authKey;
    }

    /**
     * Returns null below version 15. From 15 on, it returns the subtype followed by the suffix
     * when the subtype is positive, and an empty string otherwise. Example: version 15, subtype 3
     * and a null suffix give "3".
     */
    public final String describeSubType() {
        String subTypePayload = null;
        if (version >= 15) {
            subTypePayload = (subType > 0) ? String.valueOf(subType)
                    + StringUtils.nullToEmpty(suffix) : "";
            LogBridge.info("SWCR tokenSubType=" + subTypePayload);
        }
        return subTypePayload;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public EncryptedPayload getSha1Key() {
        return this.sha1Key;
    }

    public void setSha1Key(EncryptedPayload sha1Key) {
        this.sha1Key = sha1Key;
    }

    /**
     * Digests the current token's encoded bytes with the user id, replaces the token with a
     * permanent token built from that digest, and switches the method to FarmState.PERMANENT's
     * value. With no token, the digest passed on is null.
     */
    public EncryptedPayload derivePermanentSha1() {
        EncryptedPayload sha1Val = null;
        if(token != null){
            sha1Val = AuthenticationHandler.digestTokens(token.getEncodedBytes(), userId);
        }
        token = XYZSessionToken.createPermToken(sha1Val);
        setMethod(FarmState.PERMANENT.getValue());

        if (AuthenticationHandler.isDebugLogging()) {
            LogBridge.log("Permanent SHA1 set:" + (token != null ? "***" : "null"), true);
        }

        return sha1Val;
    }

    public void setToken(XYZSessionToken token) {
        this.token = token;
    }

    public EncryptedPayload getClientKey() {
        return clientKey;
    }

    public void setClientKey(EncryptedPayload clientKey) {
        this.clientKey = clientKey;
    }

    public String getDeviceRegion() {
        return StringUtils.nullToEmpty(connection.getDeviceRegion());
    }

    public EncryptedPayload getConversionKey() {
        return conversionKey;
    }

    public void setConversionKey(final EncryptedPayload conversionKey) {
        this.conversionKey = conversionKey;
    }

    public void setLoadedToken(LoadedTokenData loadedTokenData) {
        this.loadedToken = loadedTokenData;
    }

    public void setActiveBindings(List activeBindings) {
        this.activeBindings = activeBindings;
    }

    public List getActiveBindings() {
        return activeBindings;
    }

    public void setMovingTokens(List movingTokens) {
        this.movingTokens = movingTokens;
    }

    public List getMovingTokens() {
        return movingTokens;
    }

    /** Mask bit of the token kind the server's config authenticates with (0: password). */
    public void setXyzMaskId(int xyzMaskId) {
        this.xyzMaskId = xyzMaskId;
    }

    public int getXyzMaskId() {
        return xyzMaskId;
    }

    /**
     * Cancels the running authentication: phase and stage go back to 0, the protocol is neither
     * enabled nor flagged, and the session token it derived is dropped.
     */
    public void cancel() {
        phase = 0;
        stage = 0;
        enabled = false;
        flagged = false;
        token = null;
        // Clearing the conversion key as well stops convertTokenToK from rebuilding a token until
        // a new key is set.
        conversionKey = null;
    }

    public void setPhase(int authenticationPhase) {
        this.phase = authenticationPhase;
    }

    public EncryptedPayload getPinKey() {
        return pinKey;
    }

    public void setPinKey(final EncryptedPayload pinKey) {
        this.pinKey = pinKey;
    }

}
