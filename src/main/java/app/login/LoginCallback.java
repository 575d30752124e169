package app.login;

import app.fix.AlertMessage;
import app.logging.LogEntry;

import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.OtpProcessor;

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

    /** The server ended the authenticated session. */
    void onSessionExpired();

    /** The account allocation of the session changed (or an alert came instead). */
    void onAllocationUpdate(AlertMessage allocationMessage);

    /** The server sends the session to another host ("host:port"). */
    void onRedirect(String host);

    /** Another session of the user logged in. */
    void onCompetitionCheck(String info);

    /** The authentication ended without success: the credentials were refused. */
    void onWrongPassword(MobileAuthParams authParams);

    /** The authentication starts again; its progress is reset. */
    void onLoading();

    /** The soft-token (one-time code) step waits for the user. */
    void onSoftTokenRequest(OtpProcessor processor);

    /** The device's hardware info that tokens are bound to. */
    String getHardwareInfo();
}
