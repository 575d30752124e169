/*
 * Encodes, decodes and handles message 774, used for token-based authentication by a mobile
 * authenticator app, by email, or by one-time codes sent over SMS, voice or email.
 * AuthenticationProtocol.startMethod calls createOrStart, which either returns a type-4 code
 * request or starts the code-entry flow at once through runSecurityCodeFlow. That flow hands an
 * OtpProcessor to the callback. The processor's send methods emit type-4 requests and record the
 * requested channel in the protocol state, and its handleMessage emits a type-1 message carrying
 * the entered code. Replies are decoded and routed by handleResponse: type 2 carries a pass or
 * fail result, and type 5 carries a region and channel flags and restarts the flow. Which optional
 * fields the encoding holds depends on a version number computed from the fields that are set.
 */
package com.connection.auth2;

import app.logging.EncryptedPayload;
import app.logging.LogBridge;
import app.logging.Logger;
import app.logging.StringUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageSWTK extends XyzMessage {


    /**
     * Chooses the branch in handleResponse and the optional fields that decode reads; in this file
     * 1 carries an entered code, 4 requests a code, and 2 and 5 are replies.
     */
    public int m_messageType;

    /**
     * Null means the field is left out of the encoding. The constructor sets it only when the
     * protocol version is at least 36: to an empty string for the mobile authenticator subtype,
     * and to the decimal subtype otherwise.
     */
    public String m_otpCode;

    public String m_securityCode;
    public String m_result;
    public String m_region;
    public int m_flags;

    /**
     * Integer.MAX_VALUE marks the subtype as unset; while it is, encode writes no subtype and
     * getRequiredVersion may stay below 18.
     */
    public int m_subtype = Integer.MAX_VALUE;
    /**
     * When true, raises the required version to 18 even if no subtype is set; handleMessage sets
     * it from the protocol's read-only flag.
     */
    public boolean m_isCached;

    @Override
    public String toString() {
        return describe();
    }

    /**
     * Immutable description of a token: the resolved subtype, which is null for an unknown id, an
     * optional region, and a channel bit mask in which Integer.MAX_VALUE means no flags were
     * given.
     */
    public static class SwtkTokenInfo {
        public final SwtkTokenSubtype subtype;
        public final String region;
        public final int flags;

        /**
         * Leaves the region null and the flags at the Integer.MAX_VALUE sentinel, so isRegionalOtp
         * is false. Because that value has every low bit set, hasSmsFlag, hasVoiceFlag and
         * hasEmailFlag all return true for it, and toString lists all three channels for OTP.
         */
        public SwtkTokenInfo(int subtype) {
            this(subtype, null, Integer.MAX_VALUE);
        }

        public SwtkTokenInfo(int subtype, String region, int flags) {
            this.subtype = SwtkTokenSubtype.find(subtype);
            this.region = region;
            this.flags = flags;
        }

        public static int getFlags(SwtkTokenInfo tokenInfo) {
            return tokenInfo.flags;
        }

        public String getRegion() {
            return region;
        }

        /**
         * Counts the set bits; for the Integer.MAX_VALUE sentinel this gives 31.
         */
        public int countFlags() {
            return Integer.bitCount(this.flags);
        }

        public boolean isEmail() {
            final SwtkTokenSubtype subtype = this.subtype;
            return SwtkTokenSubtype.EMAIL == subtype;
        }

        public boolean isOtp() {
            return SwtkTokenSubtype.OTP.equals(subtype);
        }

        /**
         * Requires all three conditions: an OTP subtype, a non-empty region, and flags that were
         * actually supplied rather than left at the sentinel.
         */
        public boolean isRegionalOtp() {
            return isOtp() && StringUtils.isNotEmpty(region) && flags != Integer.MAX_VALUE;
        }

        /**
         * Bit values are 1 for SMS, 2 for voice and 4 for email; each is tested on its own, so any
         * combination may be set.
         */
        public boolean hasEmailFlag() {
            return (this.flags & 4) == 4;
        }

        public boolean hasSmsFlag() {
            return (this.flags & 1) == 1;
        }

        public boolean hasVoiceFlag() {
            return (this.flags & 2) == 2;
        }

        @Override
        public String toString() {
            // Builds, for example, "SWTK(4.2):OTP+SMS+EMAIL" for subtype 2 with flags 5. An
            // unknown subtype gives "SWTK(4.null):unknown", and channel suffixes appear only for
            // OTP.
            final StringBuilder sb = new StringBuilder("SWTK");
            sb.append(String.format("(%s.%s)", Integer.valueOf(4), subtype != null ? Integer.valueOf(subtype.id()) : null));
            sb.append(":");
            final SwtkTokenSubtype displaySubtype = this.subtype;
            sb.append(displaySubtype != null ? SwtkTokenSubtype.getDisplayName(displaySubtype) : "unknown");
            if (isOtp()) {
                if (hasSmsFlag()) {
                    sb.append("+SMS");
                }
                if (hasVoiceFlag()) {
                    sb.append("+VOICE");
                }
                if (hasEmailFlag()) {
                    sb.append("+EMAIL");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Maps the integer subtypes read from the protocol to named values.
     */
    public enum SwtkTokenSubtype {
        MOBILE_AUTHENTICATOR(0, "Mobile Authenticator app"),
        EMAIL(1, "Email"),
        OTP(2, "OTP");


        private final int m_id;
        private final String m_displayName;

        SwtkTokenSubtype(int id, String displayName) {
            m_id = id;
            m_displayName = displayName;
        }

        public static String getDisplayName(SwtkTokenSubtype subtype) {
            return subtype.m_displayName;
        }

        /**
         * Scans the values in order and returns null for an id with no match, such as 3, so
         * callers of SwtkTokenInfo must allow a null subtype.
         */
        public static SwtkTokenSubtype find(int subtype) {
            for (SwtkTokenSubtype value : SwtkTokenSubtype.values()) {
                if (value.m_id == subtype) {
                    return value;
                }
            }

            return null;
        }

        public static boolean isOTP(int subtype) {
            return subtype == OTP.id();
        }

        public int id() {
            return m_id;
        }
    }

    public AuthenticationMessageSWTK(Logger logger) {
        super(logger);
    }

    /**
     * Example: protocol version 36 with subtype 2 gives m_otpCode "2", subtype 0 gives an empty
     * string, and version 35 leaves it null, so the one-time-code field is not encoded.
     */
    public AuthenticationMessageSWTK(int authenticationMessageType, AuthenticationProtocol authenticationProtocol, Logger logger) {
        super(logger);
        this.m_messageType = authenticationMessageType;
        final int subType = authenticationProtocol.getSubType();
        int protocolVersion = authenticationProtocol.getVersion();

        m_otpCode = null;
        if (protocolVersion >= 36) {
            m_otpCode = (subType == SwtkTokenSubtype.MOBILE_AUTHENTICATOR.id()) ? "" : String.valueOf(subType);
        }
    }

    /**
     * Picks the lowest layout version that decode needs to read what encode writes: 1 with no
     * one-time code, 16 once that code is present, and 18 when a subtype is also set or the
     * message is cached. Example: a type-4 message from createMessage on a version-36 protocol has
     * subtype 1 and a code, so it encodes as version 18.
     */
    private int getRequiredVersion() {
        int version = 1;
        if (m_otpCode != null) {
            version = Math.max(version, 16);
            if (m_subtype != Integer.MAX_VALUE || m_isCached) {
                version = Math.max(version, 18);
            }
        }
        return version;
    }

    public static void setCached(AuthenticationMessageSWTK msg, boolean isCached) {
        msg.m_isCached = isCached;
    }

    public static void setSubtype(AuthenticationMessageSWTK msg, int subtype) {
        msg.m_subtype = subtype;
    }

    public static int getSubtype(AuthenticationMessageSWTK msg) {
        return msg.m_subtype;
    }

    /**
     * Unlike the plain constructor, sets subtype 1, which makes encode include the subtype for
     * type 4 whenever a one-time code is present.
     */
    public static AuthenticationMessageSWTK createMessage(int messageType, AuthenticationProtocol protocol, Logger logger) {
        AuthenticationMessageSWTK msg = new AuthenticationMessageSWTK(messageType, protocol, logger);
        msg.m_subtype = 1;
        return msg;
    }

    /**
     * Wraps the protocol and callback in an OtpProcessor and hands it, with the token info, to the
     * callback's startOneTimePassCode. The processor's methods then run as the user acts, and each
     * sends its message through authCallback.onMessage.
     */
    public static void runSecurityCodeFlow(final AuthenticationProtocol.AuthenticationCallback authCallback,
                                           final AuthenticationProtocol authProtocol,
                                           SwtkTokenInfo tokenInfo,
                                           final Logger logger) {

        final OtpProcessor processor = new OtpProcessor(authProtocol.getPermissions(), tokenInfo,
                authProtocol.buildIdentifier()) {

            @Override
            public boolean isChannelBlocked() {
                // Blocked when the token flags share no bit with the protocol state last set by a
                // send method. For example, flags 3 with state 4 give 0, so the channel is
                // blocked, while flags 5 with state 4 give 4, so it is not.
                int stage = authProtocol.getState();
                return (SwtkTokenInfo.getFlags(tokenInfo) & stage) == 0;
            }

            @Override
            public EncryptedPayload perform() {
                return queueResult(authProtocol, authCallback, logger);
            }

            @Override
            public void sendSmsCode() {
                // Records subtype 4 in both the message and the protocol state; isChannelBlocked
                // later tests that state against the token flags.
                final AuthenticationMessageSWTK msg = new AuthenticationMessageSWTK(4,
                        authProtocol, logger);
                setSubtype(msg, 4);
                authProtocol.setState(4);
                authCallback.onMessage(msg);
            }

            @Override
            public void sendVoiceCode() {
                // createSubtypeMessage gives subtype 1, and the state is read back from the
                // message, so both hold the same value.
                final AuthenticationMessageSWTK msg = AuthenticationMessageSWTK.
                        createSubtypeMessage(4, authProtocol, logger);
                authProtocol.setState(getSubtype(msg));
                authCallback.onMessage(msg);
            }

            @Override
            public void sendEmailCode() {
                final AuthenticationMessageSWTK msg = new AuthenticationMessageSWTK(4,
                        authProtocol, logger);
                setSubtype(msg, 2);
                authProtocol.setState(2);
                authCallback.onMessage(msg);
            }

            @Override
            public void handleMessage(String securityCode) {
                // The log shows only whether a code was given, never the code itself.
                if (XyzMessage.isLoggingEnabled()) {
                    logger.log("securityCode:" + (securityCode == null ? null : "***"), true);
                }
                // A null code is sent as an empty string rather than left out.
                if (securityCode == null) {
                    securityCode = "";
                }
                AuthenticationMessageSWTK msgSWTK = new AuthenticationMessageSWTK(1,
                        authProtocol, logger);
                // A read-only protocol marks the message as cached, which raises its encoded
                // version to 18 when a one-time code is present.
                setCached(msgSWTK, authProtocol.isReadOnly());
                msgSWTK.setSecurityCode(securityCode);
                authCallback.onMessage(msgSWTK);
            }
        };
        authCallback.startOneTimePassCode(processor, tokenInfo);
    }

    /**
     * Returns a type-4 code request for the OTP subtype on protocol version 36 or later. Otherwise
     * it starts the code-entry flow at once and returns null, and startMethod passes that null on
     * to onMessage.
     */
    public static XyzMessage createOrStart(
            final AuthenticationProtocol.AuthenticationCallback authCallback,
            final AuthenticationProtocol authProtocol,
            Logger logger) {


        int tokenSubType = authProtocol.getSubType();

        final SwtkTokenInfo tokenInfo;
        AuthenticationMessageSWTK mSwtk = null;
        int authVersion = authProtocol.getVersion();
        if (SwtkTokenSubtype.isOTP(tokenSubType) && (authVersion >= 36)) {
            final String subtype = String.valueOf(tokenSubType);

            if (XyzMessage.isLoggingEnabled()) {
                logger.log("Requesting Sms", true);
            }
            // In read-only mode the request gets subtype 1, and the protocol state is set to 1
            // before it is sent; otherwise the subtype stays unset.
            if (!authProtocol.isReadOnly()) {
                mSwtk = new AuthenticationMessageSWTK(4, authProtocol, logger);
            } else {
                mSwtk = createMessage(4, authProtocol, logger);
                authProtocol.setState(getSubtype(mSwtk));
            }
        } else {
            tokenInfo = new SwtkTokenInfo(tokenSubType);
            runSecurityCodeFlow(authCallback, authProtocol, tokenInfo, logger);

            if (XyzMessage.isLoggingEnabled()) {
                String info = "Started " + tokenInfo;
                LogBridge.log(info, true);
            }
        }

        return mSwtk;
    }

    public static AuthenticationMessageSWTK createSubtypeMessage(int messageType, AuthenticationProtocol authenticationProtocol, Logger logger) {
        AuthenticationMessageSWTK msg = createMessage(messageType, authenticationProtocol, logger);
        return msg;
    }

    /**
     * Reads fields in the order encode writes them; the message id and the constant after it are
     * read and discarded. A read failure is logged, the fields read so far keep their new values,
     * and the rest keep their earlier ones.
     */
    public void decode(byte[] b) {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);

        try {
            final int version = readInt(bais);
            readInt(bais);
            readInt(bais);
            m_messageType = readInt(bais);
            setText(readString(bais));
            m_securityCode = readString(bais);
            if (version >= 16) {
                m_otpCode = readString(bais);
            }
            // Version 18 adds the region and flags for type-5 replies and the subtype for type 4;
            // other types carry neither.
            if (version >= 18) {
                if (getMessageType() == 5) {
                    m_region = readString(bais);
                    m_flags = readInt(bais);
                } else if (getMessageType() == 4) {
                    m_subtype = readInt(bais);
                }
            }
            m_result = readString(bais);
        } catch (Exception e) {
            getLogger().logException(e);
        }
    }

    public String getResult() {
        return m_result;
    }

    public String getSecurityCode() {
        return m_securityCode;
    }

    public void setSecurityCode(String securityCode) {
        m_securityCode = securityCode;
    }

    @Override
    public int getMessageId() {
        return 774;
    }

    @Override
    public int getMessageType() {
        return m_messageType;
    }

    /**
     * For type 2 the checks run in order: PASSED only logs, a non-empty security code goes to
     * onTokenReceived, and FAILED reports INCORRECT_MOBILE_AUTH_APP_CODE. Any other result with no
     * code does nothing. Every branch, unknown types included, ends with onMessage(null).
     */
    @Override
    public void handleResponse(AuthenticationProtocol authenticationProtocol, AuthenticationProtocol.AuthenticationCallback authenticationCallback) {
        int type = getMessageType();
        if (type == 2) {
            if (XyzMessage.isLoggingEnabled()) {
                getLogger().log("Received Result", true);
            }
            String result = getResult();
            if ("PASSED".equals(result)) {
                if (XyzMessage.isLoggingEnabled()) {
                    getLogger().log("Passed token authentication.", true);
                }
            } else if ((getSecurityCode() != null) && (getSecurityCode().length() > 0)) {
                authenticationCallback.onTokenReceived(getSecurityCode());
            } else if ("FAILED".equals(result)) {
                if (XyzMessage.isLoggingEnabled()) {
                    getLogger().log("Failed token authentication.", true);
                }
                authenticationCallback.onError(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_MOBILE_AUTH_APP_CODE);
            }
        } else if (type == 5) {
            // Type-5 replies rebuild the token info from the received region and channel flags and
            // restart the code-entry flow with it.
            SwtkTokenInfo tokenInfo = new SwtkTokenInfo(authenticationProtocol.getSubType(),
                    m_region, this.m_flags);

            if (XyzMessage.isLoggingEnabled()) {
                getLogger().log("Received Result_Sms:" + tokenInfo, true);
            }
            runSecurityCodeFlow(authenticationCallback, authenticationProtocol, tokenInfo, getLogger());
        } else {
            String message = "Received unknown msg id " + type;
            getLogger().logError(message);
        }
        authenticationCallback.onMessage(null);
    }

    @Override
    public byte[] encode() {
        // Layout: the version, message id 774, the constant 1, the type, a text slot, the security
        // code, the optional fields, and finally the result.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2000);
        try {
            writeInt(bos, getRequiredVersion());
            writeInt(bos, getMessageId());
            writeInt(bos, 1);

            writeInt(bos, m_messageType);

            // The text slot is always written as null, while decode stores what it reads there
            // through setText.
            writeString(bos, null);
            writeString(bos, m_securityCode);
            if (m_otpCode != null) {
                writeString(bos, m_otpCode);
            }
            // Written only for type 4 with a subtype set and a one-time code present, which gives
            // version 18. Region and flags are never written here.
            if ((m_subtype != Integer.MAX_VALUE) && (m_messageType == 4) && (m_otpCode != null)) {
                writeInt(bos, m_subtype);
            }
            writeString(bos, m_result);
        } catch (Throwable t) {
            getLogger().logError("AuthenticationMessageSWCR.AuthenticationMessageSWTK: " + LogBridge.describeError(t));
        }
        return bos.toByteArray();
    }


    /**
     * Clears only the type, text, code and result. The one-time code, subtype, cached flag, region
     * and flags keep their values, so a reused message still encodes them.
     */
    public void reset() {
        this.m_messageType = 0;
        setText(null);
        this.m_securityCode = null;
        this.m_result = null;
    }

}
