package login;

import atws.shared.persistent.ConfigStorage;

import control.Control;

/**
 * The login settings in force: how long the connection may stay idle in the background (the
 * session timeout the server gave at login) and the user's choices to save the user name and to
 * log in again on its own.
 */
public final class LoginSettings {

    private static final LoginSettings INSTANCE = new LoginSettings();

    private LoginSettings() {
    }

    public static LoginSettings instance() {
        return INSTANCE;
    }

    /** Seconds the connection is kept in the background before it is dropped; 0 before login. */
    public int getConnectionDropSeconds() {
        return Control.getInstance().timeoutMs / 1000;
    }

    public boolean usernameSaveDisabled() {
        return !ConfigStorage.instance.isSaveUsername();
    }

    public boolean autoLoginDisabled() {
        return !ConfigStorage.instance.isAutoReconnect();
    }
}
