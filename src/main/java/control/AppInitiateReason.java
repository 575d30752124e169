package control;

/**
 * A logout the user started from the app's menu.
 */
public enum AppInitiateReason {
    USER_LOGOUT
}
