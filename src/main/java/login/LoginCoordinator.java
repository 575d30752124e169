package login;

import app.login.UserCredentials;

import control.Control;

import atws.shared.web.WebAppParams;

/**
 * Ends the session for a new login and remembers the web app to open once logged in again (e.g.
 * a web app that needs its own session).
 */
public class LoginCoordinator {

    private volatile WebAppParams pendingWebApp;

    /** The web app to open after the next login, null when none. */
    public void setPendingWebApp(WebAppParams params) {
        pendingWebApp = params;
    }

    /** The web app to open after the login; it is handed out once. */
    public WebAppParams takePendingWebApp() {
        WebAppParams p = pendingWebApp;
        pendingWebApp = null;
        return p;
    }

    /**
     * Logs out. With keepTokens the credentials (and their stored tokens) stay for the next login;
     * without, they are forgotten.
     */
    public void logout(boolean keepTokens) {
        Control control = Control.getInstance();
        UserCredentials creds = control.credentials;
        control.logout();
        control.credentials = keepTokens ? creds : null;
    }
}
