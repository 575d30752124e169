package atws.activity.login;

/**
 * A screen that takes part in the login: it tells whether it waits for the login and hears when the
 * login completed.
 */
public interface LoginStateListener {

    boolean isLoginPending();

    void onLoginComplete();
}
