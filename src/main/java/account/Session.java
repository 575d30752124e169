package account;

import app.login.UserCredentials;

/**
 * The parameters of a login: the credentials that it uses.
 */
public class Session {
    private final UserCredentials credentials;

    public Session(UserCredentials credentials) {
        this.credentials = credentials;
    }

    public UserCredentials getCredentials() {
        return credentials;
    }
}
