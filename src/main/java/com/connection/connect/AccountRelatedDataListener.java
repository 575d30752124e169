package com.connection.connect;

/**
 * Why a connection ended: the text, where it happened (the connection's description), a code
 * and whether the listener is told and a new connection may be tried.
 *
 * <p>Codes: 0 logout, 1 no coverage / closed on purpose, 2 authentication timeout, 4 error on a
 * fixed address, 5 error on an address with fall-backs (or pause).
 */
public class AccountRelatedDataListener {

    public static final int CODE_LOGOUT = 0;
    public static final int CODE_CLOSED = 1;
    public static final int CODE_AUTH_TIMEOUT = 2;
    public static final int CODE_FIXED_ERROR = 4;
    public static final int CODE_ERROR = 5;

    public ConnectionInfo config;
    public final String name;
    public final String text;
    public final int code;
    public final boolean reconnect;
    public final boolean notify;

    public AccountRelatedDataListener(ConnectionInfo config, String name, String text, int code, boolean reconnect, boolean notify) {
        this.config = config;
        this.name = name;
        this.text = text;
        this.code = code;
        this.reconnect = reconnect;
        this.notify = notify;
    }

    /** An error of the given code; errors other than logout and "closed" allow a reconnect. */
    public static AccountRelatedDataListener create(ConnectionInfo config, String text, int code, String description) {
        return new AccountRelatedDataListener(config, description, text, code, code != CODE_LOGOUT && code != CODE_CLOSED, true);
    }

    public static AccountRelatedDataListener createWithName(ConnectionInfo config, String text, int code, String name) {
        return create(config, text, code, name);
    }

    /** A plain error text, e.g. a failed write; the connection's config is filled in later. */
    public static AccountRelatedDataListener fromText(ConnectionInfo config, String text) {
        return new AccountRelatedDataListener(config, null, text, CODE_ERROR, true, true);
    }

    public boolean shouldNotify() {
        return notify;
    }

    public boolean isReconnectAllowed() {
        return reconnect;
    }

    public ConnectionInfo getConfig() {
        return config;
    }

    public void setConfig(ConnectionInfo config) {
        this.config = config;
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Disconnect[" + code + (name != null ? ", " + name : "") + ", " + text
                + (config != null ? ", " + config : "") + (reconnect ? ", reconnect" : "") + "]";
    }
}
