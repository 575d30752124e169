package app.login;

import app.fix.AlertMessage;
import app.logging.LogEntry;

import com.connection.auth2.MobileAuthParams;

import java.util.Map;

/**
 * The login processor as the dispatcher and the controller drive it: the login request, the
 * server's login messages ("A") and the authentication exchange.
 */
public interface LoginCallback {

    /** Sends the login request (the connection is up). */
    void sendLoginRequest();

    /** A login message arrived: the server accepted the connection. */
    void onConnected();

    /** The server completed the session and issued its token. */
    void setSessionToken(String token);

    /** The server forwarded the login data (or account types) of the authenticated session. */
    void onForwardAuth(AlertMessage message);

    /** Starts the authentication with the session token (serviceName null: the session itself). */
    void authenticate(String sessionToken, Map tokenNames, String serviceName, Integer subscriptionId);

    /** Authentication bytes for a service. */
    void sendAuthMessage(String serviceName, byte[] data, Integer farmId, String authType);

    void processAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType type);

    /** The server cancelled the login. */
    void handleCancel();

    void setConnectionToken(String token);

    /** A device or status text of the login. */
    void onMessage(String message);

    void onError(LogEntry error);
}
