package com.connection.connect;

/**
 * Where and how one connection attempt goes: farm tag, host, port, TLS on the socket (ssl), the
 * NS secure handshake (secure), whether the address is fixed (no fall-back to other addresses)
 * and, after a server redirect, the redirect URL it came from.
 */
public class ConnectionInfo {

    public final String tag;
    public final String host;
    public final int port;
    public final boolean ssl;
    public final boolean secure;
    public final boolean fixed;
    public final String redirectUrl;
    public boolean wrapEnabled;
    public String secret;

    public ConnectionInfo(String tag, String host, int port, boolean ssl, boolean secure) {
        this(tag, host, port, ssl, secure, true, null);
    }

    public ConnectionInfo(String tag, String host, int port, boolean ssl, boolean secure, boolean fixed, String redirectUrl) {
        this.tag = tag;
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.secure = secure;
        this.fixed = fixed;
        this.redirectUrl = redirectUrl;
    }

    public String getTag() {
        return tag;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isRedirected() {
        return redirectUrl != null;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /** True when user requests travel in the plain 90/91 envelope on a non-secure connection. */
    public boolean isWrapEnabled() {
        return wrapEnabled;
    }

    public void setWrapEnabled(boolean wrapEnabled) {
        this.wrapEnabled = wrapEnabled;
    }

    /** Shared secret of the farm, used by farm authentication; null when none was configured. */
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /** A copy of this info pointing at host:port, marked as redirected from url. */
    public ConnectionInfo redirect(String newHost, int newPort, String url) {
        ConnectionInfo info = new ConnectionInfo(tag, newHost, newPort, ssl, secure, true, url);
        info.wrapEnabled = wrapEnabled;
        info.secret = secret;
        return info;
    }

    @Override
    public String toString() {
        return (tag != null ? tag + "@" : "") + host + ":" + port
                + (ssl ? " ssl" : "") + (secure ? " secure" : "")
                + (redirectUrl != null ? " redirected from " + redirectUrl : "");
    }
}
