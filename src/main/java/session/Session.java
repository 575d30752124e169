package session;

import account.Account;

import app.attrs.Client;
import app.login.UserCredentials;
import app.tst.access.AuthCode;

import atws.shared.app.BaseClient;
import atws.shared.auth.token.OauthDhRestAPI;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ConnectionHandle;

import control.Control;

import login.LoginManager;

import utils.CommonUtils2;

/**
 * One login of a user: the credentials it was made with and whether it still holds. It also
 * identifies the account session that token requests belong to.
 */
public class Session implements ConnectionHandle {
    private final UserCredentials m_credentials;
    private final long m_startTime = System.currentTimeMillis();
    private volatile boolean m_valid = true;
    private final UserConfig m_userConfig = new UserConfig();

    public Session(UserCredentials credentials) {
        m_credentials = credentials;
    }

    public UserCredentials getCredentials() {
        return m_credentials;
    }

    public LoadedTokenDataList getTokens() {
        return m_credentials != null ? m_credentials.getLoadedTokenDataList() : null;
    }

    /** The handle of this session's connection, for the token requests made in it. */
    public ConnectionHandle getConnection() {
        return this;
    }

    /** The account the session works with. */
    public Account getAccount() {
        return Control.getInstance().getCurrentAccount();
    }

    /** The settings of the session's user. */
    public UserConfig userConfig() {
        return m_userConfig;
    }

    public long getStartTime() {
        return m_startTime;
    }

    /** True until the session ends. */
    public boolean isValid() {
        return m_valid;
    }

    /**
     * Ends the session: with logout the server is told and the session can't be resumed,
     * without it the connection is only dropped.
     */
    public void disconnect(boolean logout) {
        m_valid = false;
        if (logout) {
            Control.getInstance().logout();
        } else {
            Control.getInstance().disconnect();
        }
    }

    /** Logs in again with the given credentials, as the login screen's login does. */
    public boolean loginWith(UserCredentials credentials) {
        Client.getInstance2().getLoginSubscription().onLoginAuthRequired(credentials);
        return true;
    }

    /** Signs in with the partner's OAuth code; a sign-in that fails is shown on the login screen. */
    public void startRestAuth(AuthCode authCode) {
        new OauthDhRestAPI().authenticate(authCode, new LoginManager.Callback() {
            @Override
            public void onLoginStarted() {
                CommonUtils2.logWithFlag("Partner REST sign-in started", true);
            }

            @Override
            public void onLoginFailed(String reason) {
                Client.getInstance2().getLoginSubscription().showErrorMessage(reason);
            }
        });
    }

    /** The paper/live choice of the login screen (true: paper). */
    public BaseClient.BooleanSetting getModeChooserSetting() {
        return BaseClient.getInstance().getSettings().getModeChooserSetting();
    }

    @Override
    public String toString() {
        return "Session[" + (m_credentials != null ? m_credentials.getLoginName() : null) + ", valid=" + m_valid + "]";
    }
}
