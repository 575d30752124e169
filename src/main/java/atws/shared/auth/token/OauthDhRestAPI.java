package atws.shared.auth.token;

import app.tst.access.AuthCode;

import login.LoginManager;

/**
 * Stand-in for the partner OAuth (DH REST) sign-in client: the partner's sign-in service is not
 * part of this build, so it refuses every sign-in and reports it as failed to the callback.
 */
public class OauthDhRestAPI {

    public void authenticate(AuthCode authCode, LoginManager.Callback callback) {
        callback.onLoginFailed("Partner sign-in is not available");
    }
}
