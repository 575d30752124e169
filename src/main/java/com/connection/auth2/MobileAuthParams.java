package com.connection.auth2;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import com.connection.connect.Credentials;

import java.util.Base64;

/**
 * What the client asks of the authentication and how it exchanges authentication bytes: a
 * protocol version, request flags and the mask of the stored token kinds (XYZSessionTokenType
 * bits). The login request carries them as "version;flags;tokenMask" (flags in hex). The
 * server's authentication config (NS_AUTH_START) is kept here once it arrived.
 */
public class MobileAuthParams {

    public static final int DEFAULT_VERSION = 0x26;

    /** Authentication bytes are sent as they are, without the mobile header. */
    public static final int PLAIN_BYTES = 0x01;
    /** The client asks to publish a soft token derived from its TST. */
    public static final int PUBLISH_ST = 0x02;
    /** The client logs in with its permanent (read-only) token. */
    public static final int REQUEST_PST = 0x04;
    /** The client logs in with its TST. */
    public static final int REQUEST_TST = 0x08;
    /** The TST is protected by a PIN. */
    public static final int TST_PIN = 0x10;
    /** No session of this login is running yet. */
    public static final int NEW_SESSION = 0x20;
    /** The login is of a paid (not demo or free) user. */
    public static final int PAID_LOGIN = 0x40;
    /** The client may create a TST during this session. */
    public static final int TST_ALLOWED = 0x80;
    /** A password is part of the credentials. */
    public static final int HAS_PASSWORD = 0x100;

    public final int version;
    public int flags;
    public long tokenMask;
    public AuthenticationHandler2.AuthConfig config;

    public MobileAuthParams() {
        this(PLAIN_BYTES | NEW_SESSION, DEFAULT_VERSION, 0L);
    }

    public MobileAuthParams(int flags, int version, long tokenMask) {
        this.flags = flags;
        this.version = version;
        this.tokenMask = tokenMask;
    }

    /**
     * The parameters of a login with the credentials: a password or the stored tokens decide
     * what is requested; every stored token kind is in the mask.
     */
    public static MobileAuthParams forCredentials(Credentials credentials) {
        MobileAuthParams params = new MobileAuthParams();
        if (credentials == null) {
            return params;
        }
        String password = credentials.getPassword();
        boolean hasPassword = password != null && !password.isEmpty();
        if (hasPassword) {
            params.flags |= HAS_PASSWORD | TST_ALLOWED;
        }
        LoadedTokenDataList tokens = credentials.getLoadedTokenDataList();
        if (tokens != null) {
            for (XYZSessionTokenType type : tokens.keySet()) {
                params.tokenMask |= type.xyzMaskId();
            }
            if (!hasPassword && tokens.hasTstToken()) {
                params.flags |= REQUEST_TST | PUBLISH_ST;
                LoadedTokenData tst = tokens.getTstToken();
                if (tst != null && tst.getType() == XYZSessionTokenType.TST_PIN_TOKEN) {
                    params.flags |= TST_PIN;
                }
            } else if (!hasPassword && tokens.hasPermToken()) {
                params.flags |= REQUEST_PST;
            }
        }
        if (!credentials.isPaper() && hasPassword) {
            params.flags |= PAID_LOGIN;
        }
        if (AuthenticationHandler.getActiveToken() != null) {
            params.flags &= ~NEW_SESSION;
        }
        return params;
    }

    /** The wire text of parameters with these flags and version and no stored tokens. */
    public static String build(int flags, int version) {
        return new MobileAuthParams(flags, version, 0L).toString();
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public boolean isPlainBytes() {
        return hasFlag(PLAIN_BYTES);
    }

    public boolean isPublishRequested() {
        return hasFlag(PUBLISH_ST);
    }

    public boolean requestsPermanentToken() {
        return hasFlag(REQUEST_PST);
    }

    public boolean requestsTstToken() {
        return hasFlag(REQUEST_TST);
    }

    public boolean isTstPinRequested() {
        return hasFlag(TST_PIN);
    }

    public boolean isNewSession() {
        return hasFlag(NEW_SESSION);
    }

    public boolean isPaidLogin() {
        return hasFlag(PAID_LOGIN);
    }

    public boolean isTstAllowed() {
        return hasFlag(TST_ALLOWED);
    }

    public boolean hasPassword() {
        return hasFlag(HAS_PASSWORD);
    }

    public long getTokenMask() {
        return tokenMask;
    }

    public AuthenticationHandler2.AuthConfig getAuthConfig() {
        return config;
    }

    /** The server's authentication config of this login. */
    public void setConfig(AuthenticationHandler2.AuthConfig config) {
        this.config = config;
    }

    /** How the server authenticates this login: the soft level of its config (NONE before). */
    public FarmState getFarmState() {
        return config != null ? FarmState.fromId(config.getSoftLevel()) : FarmState.NONE;
    }

    public FarmState farmState() {
        return getFarmState();
    }

    /** The demo user the server maps the login to, from its config. */
    public String getDemoUserName() {
        return config != null ? config.getDemoUserName() : null;
    }

    /**
     * The server asked for the TST login although the client sent other parameters: from now on
     * the TST is requested and the soft token derived from it is published.
     */
    public void refresh() {
        flags = (flags & ~REQUEST_PST) | REQUEST_TST | PUBLISH_ST;
        flags &= ~NEW_SESSION;
    }

    /**
     * The message that carries authentication bytes to the server: a login message ("A") with
     * the bytes base64-encoded, the kind of encoding as sub-type ("P" plain, "K" with the mobile
     * header) and these parameters.
     */
    public String buildMessage(byte[] payload, XYZAuthMessageType type) {
        FixMessage msg = new FixMessage("A");
        msg.addField(AlertFieldIds.SUB_TYPE.create(type.code));
        msg.addField(AlertFieldIds.TOKEN_DATA_TAG.create(Base64.getEncoder().encodeToString(payload)));
        msg.addField(AlertFieldIds.MOBILE_AUTH_TAG.create(toString()));
        return msg.getMessage();
    }

    @Override
    public String toString() {
        return version + ";" + Integer.toHexString(flags) + ";" + tokenMask;
    }

    /**
     * How authentication bytes travel inside the login messages. Sent KSMAG bytes carry the
     * 8-byte mobile header ("#%#%" and the length) and are encoded (login.ColorScheme.encodeBytes);
     * received bytes of either kind are the bare XYZ message, to which the receiver adds a header
     * of zeros (plain) or the mobile header (KSMAG) before handing it on.
     */
    public enum XYZAuthMessageType {
        PLAIN_BYTES("P"),
        KSMAG_ENCODED("K");

        public final String code;

        XYZAuthMessageType(String code) {
            this.code = code;
        }

        public boolean missingHeaderAndTotalMsgLength() {
            return this == PLAIN_BYTES;
        }
    }
}
