package utils;

import atws.shared.app.BaseClient;

import control.Control;

/**
 * The session a web page is given in its injected options: paper trading or not, and the login.
 */
public class JsEnvironment {

    private final boolean m_paperAccount;
    private final String m_userName;

    public JsEnvironment(boolean paperAccount, String userName) {
        m_paperAccount = paperAccount;
        m_userName = userName;
    }

    /** The environment of the current session; no user name before anyone has logged in. */
    public static JsEnvironment current() {
        BaseClient client = BaseClient.getInstance();
        return new JsEnvironment(Control.isPaperMode(), client != null ? client.getUsername() : null);
    }

    public boolean isPaperAccount() {
        return m_paperAccount;
    }

    public String userName() {
        return m_userName;
    }
}
