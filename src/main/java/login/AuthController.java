package login;

import app.logging.LogEntry;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PasskeyProcessor;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.TokenSelectProcessor;
import com.connection.auth2.TokenSource;

/**
 * The app side of the login: shows the login and second-factor screens, stores tokens and is
 * told how the login went. The login processor (control.ControlSessionHandler) calls it.
 */
public interface AuthController {

    void onSessionStart(TokenSelectProcessor tokenSelection);

    void onAuthMessage(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo);

    /** Progress of the login in percent. */
    void onStatus(int status);

    boolean canReconnect();

    void onPrimaryAccountChanged(AuthenticationHandler2.AuthConfig config);

    void onAuthResponse(PlatinumProcessor response);

    LoadedTokenDataList readTokens(LoadedTokenDataList.ReadTokensMode mode);

    void onAuthError(String error, MobileAuthParams params);

    /** The login data were applied; the app continues to its main screen. */
    void onAccountUpdate(LoginResponse login, MobileAuthParams params);

    /** A "bingo" second factor waits for the user. */
    void onProfileUpdate(BingoProcessor profile);

    void onAuthFailure();

    void onRedirect(String host);

    void onCompetitionCheck(String info);

    /** A passkey second factor waits for the user. */
    void onAuthEvent(PasskeyProcessor event);

    void onError(LogEntry error, MobileAuthParams params);

    void onConnected();

    /** The stored tokens are asked for: the source is given the tokens the app keeps. */
    void onTokenUpdate(TokenSource update);

    /** Lifetime of the session key in ms. */
    void setKonLifetime(long lifetime);

    /** A second-factor step of the authentication starts. */
    void onLoginResponse(AuthProcessor report);

    /** The login waits for the account list; the task asks for it. */
    void onAuthRequest(Runnable request);

    /** Shows the login screen. */
    void showLogin();

    /** The passcode the user typed for the second factor. */
    void submitPasscode(String passcode);
}
