/*
 * Holds a fixed disconnect text and a reconnect flag, given directly or copied from an
 * AccountRelatedDataListener.
 */
package com.connection.connect;

/**
 * Why the main connection ended, as told to the connections that depend on it.
 */
public class DisconnectReason {

    public final String text;
    public final boolean reconnecting;

    public DisconnectReason(String text, boolean reconnecting) {
        this.text = text;
        this.reconnecting = reconnecting;
    }

    public static DisconnectReason from(AccountRelatedDataListener reason) {
        // A null reason gives null text and reconnecting false; otherwise the flag follows
        // isReconnectAllowed().
        return new DisconnectReason(reason != null ? reason.getText() : null, reason != null && reason.isReconnectAllowed());
    }

    public String getText() {
        return text;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    @Override
    public String toString() {
        // The suffix appears only when reconnecting is set, e.g. "DisconnectReason[timeout,
        // reconnecting]" versus "DisconnectReason[timeout]".
        return "DisconnectReason[" + text + (reconnecting ? ", reconnecting" : "") + "]";
    }
}
