package control;

/**
 * The screen a logout leads to (atws.shared.app.LogoutManager): the default start, the login
 * screen, the logged-out state or the sign-up.
 */
public enum OcraKeyStore {
    DEFAULT,
    LOGIN,
    LOGOUT,
    SIGNUP
}
