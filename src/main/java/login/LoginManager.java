package login;

import app.login.UserCredentials;

import control.Control;

import utils.CommonUtils2;

/**
 * Starts logins for screens other than the login screen: a login with the credentials of the
 * last session, or the switch to paper trading.
 */
public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager instance() {
        return INSTANCE;
    }

    /** Hears whether the login could start. */
    public interface Callback {
        void onLoginStarted();

        void onLoginFailed(String reason);
    }

    /** Logs in with the credentials of the last session. */
    public void requestLogin(Callback callback) {
        UserCredentials creds = Control.getInstance().credentials;
        if (creds == null || UserCredentials.isNullCredentials(creds)) {
            callback.onLoginFailed("no credentials");
        } else if (Control.getInstance().login(creds)) {
            callback.onLoginStarted();
        } else {
            callback.onLoginFailed(Control.getInstance().getLastErrorMessage());
        }
    }

    /**
     * Switches the session to paper trading: logs out and logs in again with the paper
     * credentials of the user (the same login, marked paper; its tokens kept with keepTokens).
     * onStarted runs once the paper login has started.
     */
    public void startPaperLogin(boolean keepTokens, boolean keepLoggedIn, Runnable onStarted) {
        Control control = Control.getInstance();
        UserCredentials creds = control.credentials;
        if (creds == null) {
            CommonUtils2.logError("LoginManager.startPaperLogin: no session to switch");
            return;
        }
        UserCredentials paper = new UserCredentials(creds.getLogin(), creds.getPassword(), keepTokens ? creds.getLoadedTokenDataList() : null, true, keepLoggedIn);
        control.logout();
        Control.setPaperMode(true);
        if (control.login(paper) && onStarted != null) {
            onStarted.run();
        }
    }
}
