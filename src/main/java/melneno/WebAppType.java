package melneno;

/**
 * How a web app screen talks to its page. The name lists the traits: IServer pages run the socket
 * handshake ("HS") and get their data through web-driven commands, RestApi pages are plain REST web
 * apps; SSO pages need the SSO user id and token, JSI pages get the JS injections (options, design
 * tokens), AccountSupport pages show the account chooser once ready, HideContainer keeps the
 * container hidden until the page has loaded, and READYMSG pages report readiness themselves.
 */
public enum WebAppType {
    IServer(true, false, false, false, false, false),
    IServer_SSO_JSI(true, true, true, false, false, false),
    IServer_AccountSupport_SSO(true, true, false, true, false, false),
    IServer_AccountSupport_SSO_JSI(true, true, true, true, false, false),
    RestApi(false, false, false, false, false, false),
    RestApi_SSO(false, true, false, false, false, false),
    RestApi_JSI(false, false, true, false, false, false),
    RestApi_SSO_JSI(false, true, true, false, false, false),
    RestApi_HideContainer(false, false, false, false, true, false),
    RestApi_SSO_HideContainer(false, true, false, false, true, false),
    RestApi_READYMSG(false, false, false, false, false, true);

    private final boolean m_iServer;
    private final boolean m_sso;
    private final boolean m_jsInjections;
    private final boolean m_accountChooser;
    private final boolean m_hideContainer;
    private final boolean m_readyMessage;

    WebAppType(boolean iServer, boolean sso, boolean jsInjections, boolean accountChooser, boolean hideContainer, boolean readyMessage) {
        m_iServer = iServer;
        m_sso = sso;
        m_jsInjections = jsInjections;
        m_accountChooser = accountChooser;
        m_hideContainer = hideContainer;
        m_readyMessage = readyMessage;
    }

    /**
     * @return true when the page works through the server socket and needs the handshake first
     */
    public boolean iServerInteraction() {
        return m_iServer;
    }

    public boolean needSSOToken() {
        return m_sso;
    }

    public boolean needJSInjections() {
        return m_jsInjections;
    }

    public boolean supportAccountChooser() {
        return m_accountChooser;
    }

    public boolean hideContainerBeforeWebappLoaded() {
        return m_hideContainer;
    }

    /**
     * @return true when the page sends its own "ready" message, so the UI is not updated on load
     */
    public boolean showOnReadyMessage() {
        return m_readyMessage;
    }
}
