package control;

/**
 * Why the session logs out without the user asking: the inactivity timer ran out, or the app
 * logs in again (e.g. after a certificate change).
 */
public enum LogoutReason {
    AUTO_LOGOUT,
    RELOGIN
}
