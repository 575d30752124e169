package control;

import account.Account;
import account.AccountFilter;
import account.AllocationDataHolder;
import account.AllocationDataRequestManager;

import app.attrs.Client;
import app.contracts.ComboContract;
import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.Message2;
import app.heartbeat.FixConnection;
import app.heartbeat.FixDispatcher;
import app.heartbeat.PingThread;
import app.impact.icons.MarketDataCommand;
import app.impact.icons.MarketDataSink;
import app.impact.icons.QuoteRequest;
import app.logging.LogBridge;
import app.logging.LogEntry;
import app.logging.Logger;
import app.login.UserCredentials;
import app.callbacks.DataCallback;

import atws.shared.persistent.ConfigStorage;

import commands.BaseCommand;

import com.connection.connect.AccountRelatedDataListener;
import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionMessage;
import com.connection.connect.ConnectionStatus;
import com.connection.connect.DebitCardEntry;
import com.connection.connect.DisconnectCallback;
import com.connection.connect.Message;
import com.connection.fix.FixUtils;

import login.AuthController;
import login.ReadOnlyListener;

import market.Region;

import mktdata.MarketRequest;

import network.MessageCallback;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.CommonUtils2;
import utils.TaskQueueThread;

/**
 * The controller of the trading session. It owns the connection to the server and everything the
 * session knows: login state, accounts, allowed features and the market-data records.
 *
 * <p>Requests go out through {@link #sendMessage(ConnectionMessage, DataCallback)}: a request
 * without a message id gets one, its callback is registered in the dispatcher under that id and
 * the reply (which carries the id as its request id) is routed back to it. Replies that the
 * server sends unsolicited are routed by message type (FixDispatcher).
 *
 * <p>Login: {@link #login(UserCredentials)} connects to the address of the stored farm setting;
 * when the transport (and, on a secure address, the NS session) is up, the login request is sent
 * (login.ColorScheme). The server answers with a login message ("A"); the login processor
 * (ControlSessionHandler) completes the session and applies the login data.
 *
 * <p>Market data: records are kept by key in the live cache; subscribing sends an "i" request
 * listing MarketRequests (first field: S subscribe, U update, R remove); updates arrive as "i"
 * messages and are applied to the records by server id.
 */
public class Control extends AccountKey {

    public static final long RECONNECT_TIMEOUT_MS = 15000;
    public static final long DEFAULT_PING_INTERVAL_MS = 30000;

    /** The controller of the app. */
    public static final Control instance = new Control();

    public static volatile boolean debugEnabled;
    public static volatile boolean verboseLog;
    public static volatile boolean extendedLogging;
    public static volatile boolean logAllMessages;
    public static volatile boolean paperMode;
    public static volatile boolean demoMode;
    public static volatile boolean dsaEnabled;
    public static volatile String defaultRegion;
    public static volatile String companyName;
    public static volatile String platformName;

    public final Logger log = LogBridge.getLogger();
    public final Object lock = new Object();

    // ---- connection and session ----
    public volatile FixConnection connection;
    public volatile ws.WebSocketConnection webSocketConnection;
    public volatile ConnectionInfo connectionInfo;
    public volatile ConnectionListener appListener;
    public final ConnectionEvents events = new ConnectionEvents();
    public volatile app.login.LoginCallback sessionHandler;
    public volatile UserCredentials credentials;
    public volatile UserCredentials overrideCredentials;
    public volatile PingThread heartbeat;
    public volatile boolean connected;
    public volatile boolean loggedIn;
    public volatile boolean sessionActive;
    public volatile boolean loginPending;
    public volatile boolean logoutPending;
    public volatile boolean reconnecting;
    public volatile boolean sessionExpired;
    public volatile boolean active;
    public volatile long seamlessStart;
    public volatile long lastMessageTime;
    public volatile long lastDispatchTime;
    public volatile long serverTimeDiff;
    public volatile long loginTime;
    public volatile long pingIntervalMs = DEFAULT_PING_INTERVAL_MS;
    public volatile int timeoutMs;
    public volatile int retryDelayMs;
    public volatile String sessionId;
    public volatile String sessionToken;
    public volatile String connectionToken;
    public volatile String serverAlias;
    public volatile String serverVersion;
    public volatile String serverId;
    public volatile String userRole;
    public volatile String loginKey;
    public volatile String deviceId;
    public volatile String authToken;
    public volatile String lastLogin;
    public volatile String lastChallenge;
    public volatile long lastChallengeTime;
    public volatile String currentRequest;
    public volatile String lastErrorMessage;
    public volatile String regionCode;
    public volatile Region accountRegion;
    public volatile String accountName;
    public volatile String accountAlias;
    public volatile String accountType;
    public volatile String logId;
    public volatile boolean complexStudies;
    public final RoleFlag roleFlag = new RoleFlag();
    public final Set<String> featureTokens = ConcurrentHashMap.newKeySet();
    public final Map<String, Integer> authServices = new ConcurrentHashMap<>();
    public final List<DataCallback> pendingProcessors = new CopyOnWriteArrayList<>();
    public final List<Runnable> dispatchCallbacks = new CopyOnWriteArrayList<>();
    public final byte[] randomBytes = new byte[32];

    // ---- accounts ----
    public final AllowedFeatures authStore = new AllowedFeatures();
    public volatile AllocationDataHolder allocationHolder = new AllocationDataHolder();
    public volatile Account currentAccount;
    public volatile Account overrideUser;
    public volatile boolean accountChangePending;
    public final List<AccountFilter> accountListeners = new CopyOnWriteArrayList<>();
    public final AllocationListener allocationListener = new AllocationListener();
    public final AccountService accountService = new AccountService();

    // ---- market data ----
    public final MarketDataRegistry liveCache = new MarketDataRegistry();
    public final MarketDataRegistry liveCacheSecondary = new MarketDataRegistry();
    public final MarketDataRegistry recordStore = new MarketDataRegistry();
    public final MarketDataFeed marketDataFeed = new MarketDataFeed();
    public final Set<String> subscribedKeys = ConcurrentHashMap.newKeySet();
    public final Set<String> haltedConIds = ConcurrentHashMap.newKeySet();
    public final Map<String, String> haltedSymbols = new ConcurrentHashMap<>();
    public final TickerCache tickerCache = new TickerCache();

    public Control() {
        new SecureRandom().nextBytes(randomBytes);
        allocationListener.start();
    }

    public static Control instance() {
        return instance;
    }

    public static Control getInstance() {
        return instance;
    }

    public static Control aInstance() {
        return instance;
    }

    // =====================================================================================
    // process-wide flags

    public static boolean isDebugEnabled() {
        return debugEnabled || CommonUtils2.isDebugEnabled();
    }

    public static boolean isVerboseLog() {
        return verboseLog || CommonUtils2.verbose;
    }

    public static boolean isExtendedLogging() {
        return extendedLogging;
    }

    public static boolean logAll() {
        return logAllMessages;
    }

    /** True when the session is a paper-trading one. */
    public static boolean isPaperMode() {
        return paperMode;
    }

    public static void setPaperMode(boolean paper) {
        paperMode = paper;
    }

    /** True for the demo (no-account) login. */
    public static boolean isDemoMode() {
        return demoMode;
    }

    public static boolean isLiveMode() {
        return !paperMode && !demoMode;
    }

    /** The client is the mobile app (always, in this build). */
    public static boolean isMobileMode() {
        return true;
    }

    public static boolean isDsaEnabled() {
        return dsaEnabled;
    }

    /** Branding is hidden when the login sent no company name. */
    public static boolean isBrandingHidden() {
        return companyName == null || companyName.isEmpty();
    }

    /** Region the app serves by default: the one of the last login, else the stored one. */
    public static String getDefaultRegion() {
        String r = defaultRegion;
        if (r == null && ConfigStorage.instance != null) {
            r = ConfigStorage.instance.getParameter("REGION");
        }
        return r != null ? r : "";
    }

    public static String defaultRegion() {
        return getDefaultRegion();
    }

    /** A seamless re-login that ends sooner than this after it began drops back to the login. */
    public static long getReconnectTimeoutMs() {
        return RECONNECT_TIMEOUT_MS;
    }

    /** Key material of the data-protection key: the session's random bytes in hex. */
    public static String getDdfgKey() {
        StringBuilder sb = new StringBuilder();
        for (byte b : instance.randomBytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** Name of the app as the login brands it: the platform name, else the company name. */
    public static String getWhitelabeledAppName() {
        String p = platformName;
        if (p != null && !p.isEmpty()) {
            return p;
        }
        String c = companyName;
        return c != null ? c : "";
    }

    // =====================================================================================
    // accessors used by the login processor (ControlSessionHandler)

    public static UserCredentials getCredentialsFor(Control c, UserCredentials creds) {
        if (creds != null) {
            c.credentials = creds;
        }
        return c.overrideCredentials != null ? c.overrideCredentials : c.credentials;
    }

    /** A concurrent login may take the session over unless the session is read-only. */
    public static boolean isCompetitionAllowed(Control c) {
        return !c.roleFlag.isReadOnly();
    }

    public static AuthController getAuthController(Control c) {
        return Client.getInstance2().getAuthController();
    }

    public static MessageCallback getLoginCallback(Control c) {
        return c.events;
    }

    public static boolean isSeamlessAuth(Control c) {
        return c.seamlessStart > 0;
    }

    public static Logger getLogger(Control c) {
        return c.log;
    }

    public static void setLastChallenge(Control c, String challenge) {
        c.lastChallenge = challenge;
    }

    public static void setLastChallengeTime(Control c, long time) {
        c.lastChallengeTime = time;
    }

    public static RoleFlag getRoleFlag(Control c) {
        return c.roleFlag;
    }

    public static void addAccount(Control c, Account account) {
        c.allocationListener.enqueue(() -> c.notifyAccountListeners(account));
    }

    /** Applies the selected account to the screens once the login is applied. */
    public static Runnable getDispatchRunnable(Control c) {
        return () -> c.notifyAccountListeners(c.currentAccount);
    }

    public static void refreshAll(Control c) {
        c.refreshSubscriptions();
    }

    public static void setSeamlessStart(Control c, long time) {
        c.seamlessStart = time;
    }

    public static void setSessionFlag(Control c, boolean active) {
        c.sessionActive = active;
        if (active) {
            c.loggedIn = true;
            c.sessionExpired = false;
            FixConnection conn = c.connection;
            if (conn != null) {
                conn.setAuthFinished(true);
            }
        }
    }

    public static void setPending(Control c, boolean pending) {
        c.loginPending = pending;
    }

    public static void setAccountType(Control c, String type) {
        c.accountType = type;
        paperMode = type != null && type.toUpperCase().contains("PAPER");
        demoMode = type != null && type.toUpperCase().contains("DEMO");
    }

    public static void setAccountRegion(Control c, Region region) {
        c.accountRegion = region;
    }

    public static void setServerVersion(Control c, String version) {
        c.serverVersion = version;
    }

    public static void setUserRole(Control c, String role) {
        c.userRole = role;
    }

    public static void setTimeout(Control c, int timeoutMs) {
        c.timeoutMs = timeoutMs;
    }

    public static void setPingInterval(Control c, int intervalMs) {
        if (intervalMs > 0) {
            c.pingIntervalMs = intervalMs;
        }
    }

    public static void setRetryDelay(Control c, int delayMs) {
        c.retryDelayMs = delayMs;
    }

    public static void setLoginKey(Control c, String key) {
        c.loginKey = key;
    }

    /**
     * Starts the heartbeat of the logged-in session ("HB"): a ping goes out when nothing was
     * received for the ping interval, and the connection is dropped when the ping is not answered
     * within the session timeout.
     */
    public static void sendLoginMessage(Control c, String host, int port, String kind, String serverId) {
        PingThread old = c.heartbeat;
        if (old != null) {
            old.destroy();
        }
        long pongTimeout = c.timeoutMs > 0 ? c.timeoutMs : c.pingIntervalMs;
        PingThread hb = new PingThread(c.pingIntervalMs, pongTimeout, kind + "-" + (serverId != null ? serverId : host + ":" + port));
        c.heartbeat = hb;
        hb.start();
    }

    public static String getHost(Control c) {
        ConnectionInfo info = c.connectionInfo;
        return info != null ? info.getHost() : null;
    }

    public static int getPort(Control c) {
        ConnectionInfo info = c.connectionInfo;
        return info != null ? BaseConnectLogic.resolvePort(info) : 0;
    }

    public static String getServerId(Control c) {
        return c.serverId;
    }

    public static void setSessionToken(Control c, String token) {
        c.sessionToken = token;
    }

    public static void setServerAlias(Control c, String alias) {
        c.serverAlias = alias;
    }

    public static void setDeviceId(Control c, String id) {
        c.deviceId = id;
    }

    public static String getCompanyName(Control c) {
        return companyName;
    }

    public static String getPlatformName(Control c) {
        return platformName;
    }

    public static void setLoginTime(Control c, long time) {
        c.loginTime = time;
        if (time > 0) {
            c.serverTimeDiff = System.currentTimeMillis() - time;
        }
    }

    public static AllowedFeatures getAuthStore(Control c) {
        return c.authStore;
    }

    public static TickerCache getTickerCache(Control c) {
        return c.tickerCache;
    }

    public static void setDsaEnabled(Control c, boolean enabled) {
        dsaEnabled = enabled;
    }

    public static void setComplexStudies(Control c, boolean enabled) {
        c.complexStudies = enabled;
    }

    public static ReadOnlyListener getReadOnlyListener(Control c) {
        return c.events;
    }

    public static Collection<String> getFeatureTokens(Control c) {
        return c.featureTokens;
    }

    public static void setAuthToken(Control c, String token) {
        c.authToken = token;
    }

    public static void setLastLogin(Control c, String login) {
        c.lastLogin = login;
    }

    public static void setReconnecting(Control c, boolean value) {
        c.reconnecting = value;
    }

    public static void setLoginPending(Control c, boolean pending) {
        c.loginPending = pending;
    }

    public static AllocationListener getAllocationListener(Control c) {
        return c.allocationListener;
    }

    public static AllocationDataHolder getAllocationHolder(Control c) {
        return c.allocationHolder;
    }

    public static Account getCurrentAccount(Control c) {
        return c.currentAccount;
    }

    public static void setCurrentAccount(Control c, Account account) {
        c.setCurrentAccount(account);
    }

    public static void setOverrideUser(Control c, Account user) {
        c.overrideUser = user;
    }

    public static void setConnectionToken(Control c, String token) {
        c.connectionToken = token;
        FixConnection conn = c.connection;
        if (conn != null) {
            conn.setSessionId(token);
        }
    }

    // =====================================================================================
    // connection and login

    /** The application's connection listener (connection state handling of the host). */
    public void setConnectionListener(ConnectionListener listener) {
        appListener = listener;
    }

    /**
     * Logs in with the credentials: connects to the address of the stored farm setting; the login
     * processor (normally a ControlSessionHandler of these credentials) sends the login request
     * once the connection is up and handles the server's login messages. Returns false when no
     * address is configured.
     */
    public boolean login(UserCredentials creds) {
        return login(creds, new ControlSessionHandler(this, creds));
    }

    public boolean login(UserCredentials creds, app.login.LoginCallback processor) {
        BaseConnectLogic logic = BaseConnectLogic.getInstance();
        ConnectionInfo info = logic != null ? logic.getMainConnectionInfo() : null;
        if (info == null) {
            lastErrorMessage = "no server address configured (FARM setting)";
            log.warn("Control.login: " + lastErrorMessage);
            return false;
        }
        credentials = creds;
        sessionHandler = processor;
        if (processor instanceof app.login.LoginProcessor && ((app.login.LoginProcessor) processor).getAuthParams() == null) {
            ((app.login.LoginProcessor) processor).setAuthParams(com.connection.auth2.MobileAuthParams.forCredentials(creds));
        }
        AppContext.getInstance().onLoginStarted();
        connect(info);
        return true;
    }

    /** Connects again to the last address with the last credentials. */
    public void reconnect() {
        ConnectionInfo info = connectionInfo;
        if (info == null || sessionHandler == null) {
            log.warn("Control.reconnect: no previous session");
            return;
        }
        reconnecting = true;
        connect(info);
    }

    public final void connect(ConnectionInfo info) {
        synchronized (lock) {
            FixConnection prev = connection;
            connectionInfo = info;
            if (prev != null) {
                prev.disconnect(AccountRelatedDataListener.create(prev.getConfig(), "replaced by new connection", AccountRelatedDataListener.CODE_CLOSED, prev.getDescription()));
            }
            FixConnection conn = new FixConnection(info, prev);
            connection = conn;
            FixDispatcher d = conn.getFixDispatcher();
            if (sessionHandler != null) {
                d.setLoginProcessor(sessionHandler);
            }
            d.registerProcessor(new MarketDataCommand(marketDataFeed));
            d.setNotifyProcessor(notifier);
            for (DataCallback p : pendingProcessors) {
                d.registerProcessor(p);
            }
            pendingProcessors.clear();
            ConnectionStatus.set(ConnectionStatus.CONNECTING);
            conn.attachListener(events);
        }
    }

    /** Logs out: tells the server when connected, then ends the connection for good. */
    public void logout() {
        logoutPending = true;
        FixConnection conn = connection;
        stopHeartbeat();
        if (conn != null) {
            if (conn.isConnected()) {
                conn.sendMessage(new TextMessage(new FixMessage("O").getMessage()));
                // the disconnect marks the connection closed at once: let the sender write the logout first
                for (int i = 0; i < 40 && conn.isFlushPending(); i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            conn.logout("logout");
        }
        loggedIn = false;
        sessionActive = false;
        connection = null;
        authStore.reset();
        logoutPending = false;
    }

    /** Ends the connection without logging out (the session may be resumed). */
    public void disconnect() {
        FixConnection conn = connection;
        stopHeartbeat();
        if (conn != null) {
            conn.disconnect(AccountRelatedDataListener.create(conn.getConfig(), "disconnect", AccountRelatedDataListener.CODE_CLOSED, conn.getDescription()));
        }
    }

    public final void stopHeartbeat() {
        PingThread hb = heartbeat;
        heartbeat = null;
        if (hb != null) {
            hb.destroy();
        }
    }

    public FixConnection getConnection() {
        return connection;
    }

    /** The WebSocket (STOMP) connection of the session's web services, created on first use. */
    public ws.WebSocketConnection getWebSocketManager() {
        ws.WebSocketConnection ws = webSocketConnection;
        if (ws == null) {
            synchronized (lock) {
                if (webSocketConnection == null) {
                    webSocketConnection = new ws.WebSocketConnection();
                }
                ws = webSocketConnection;
            }
        }
        return ws;
    }

    /** The authentication-time monitor of the current connection, null without one. */
    public AuthTimeoutMonitor getConnectionInfo() {
        FixConnection conn = connection;
        return conn != null ? conn.getAuthMonitor() : null;
    }

    public final FixDispatcher dispatcher() {
        FixConnection conn = connection;
        return conn != null ? conn.getFixDispatcher() : null;
    }

    public boolean isConnected() {
        FixConnection conn = connection;
        return conn != null && conn.isConnected();
    }

    /** True while the transport is up. */
    public boolean isConnectedFlag() {
        return connected;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isSessionActive() {
        return sessionActive && connected;
    }

    public boolean isSessionReady() {
        return loggedIn && connected && !loginPending;
    }

    public boolean isOnline() {
        return connected;
    }

    public boolean isOfflineMode() {
        return !connected;
    }

    public boolean isLogoutPending() {
        return logoutPending;
    }

    public void setLogoutPending(boolean pending) {
        logoutPending = pending;
    }

    public void setSessionExpired(boolean expired) {
        sessionExpired = expired;
        if (expired) {
            sessionActive = false;
        }
    }

    public void setActive(boolean value) {
        active = value;
    }

    public boolean isReadOnly() {
        return roleFlag.isReadOnly();
    }

    public boolean isReadOnlyMode() {
        return roleFlag.isReadOnly();
    }

    /** A read-only session switches to read-write when the user has a password login. */
    public boolean shouldSwitchToRw() {
        UserCredentials c = credentials;
        return roleFlag.isReadOnly() && c != null && c.getPassword() != null && !c.getPassword().isEmpty();
    }

    public String getSessionId() {
        FixConnection conn = connection;
        String id = conn != null ? conn.getSessionId() : null;
        return id != null ? id : sessionId;
    }

    /** The session token of the last login. */
    public String getLastAccessKey() {
        return sessionToken;
    }

    public String getCurrentLogin() {
        UserCredentials c = getCredentialsFor(this, null);
        return c != null ? c.getLogin() : null;
    }

    public String getConnectionKind() {
        return logId != null ? logId : (connectionInfo != null ? connectionInfo.getTag() : null);
    }

    public void setLogId(String id) {
        logId = id;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public long getPingIntervalMs() {
        return pingIntervalMs;
    }

    public long getServerTimeDiff() {
        return serverTimeDiff;
    }

    /** Server time in ms from a heartbeat: the offset to the local clock is kept. */
    public void updateServerTime(long serverTime) {
        if (serverTime > 0) {
            serverTimeDiff = System.currentTimeMillis() - serverTime;
        }
    }

    /** The dispatcher took a chunk of received data at this time. */
    public void markDispatchTime(long time) {
        lastDispatchTime = time;
        lastMessageTime = time;
        for (Runnable r : dispatchCallbacks) {
            r.run();
        }
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void addDispatchCallback(Runnable callback) {
        dispatchCallbacks.add(callback);
    }

    public void removeDispatchCallback(Runnable callback) {
        dispatchCallbacks.remove(callback);
    }

    /** The text of what the connection does now (status line while connecting). */
    public void setCurrentRequest(String text, boolean log) {
        currentRequest = text;
        if (log) {
            CommonUtils2.logWithFlag("Control: " + text, true);
        }
    }

    public void onServerMessage(String text, long marker) {
        lastMessageTime = System.currentTimeMillis();
        ConnectionListener l = appListener;
        if (l != null) {
            l.onServerMessage(text);
        }
    }

    /** The heartbeat got no answer: the connection is dropped and, when logged in, reconnected. */
    public void onConnectionLost() {
        FixConnection conn = connection;
        if (conn != null) {
            conn.disconnect(AccountRelatedDataListener.create(conn.getConfig(), "no answer from server", AccountRelatedDataListener.CODE_ERROR, conn.getDescription()));
        }
    }

    /** The server redirected the session to host ("host:port"): connect there. */
    public void onRedirect(String host) {
        ConnectionInfo info = connectionInfo;
        common.RedirectHost target = BaseConnectLogic.parseRedirectHost(host);
        if (info == null || target == null) {
            log.warn("Control.onRedirect: cannot redirect to " + host);
            return;
        }
        int port = target.getPort() > 0 ? target.getPort() : info.getPort();
        connect(info.redirect(target.getHost(), port, host));
    }

    /** The transport came up on a gateway session. */
    public void handleConnected() {
        connected = true;
        lastMessageTime = System.currentTimeMillis();
    }

    /** Ping now unless a ping is already waiting for its answer. */
    public void trySendPingMessage() {
        PingThread hb = heartbeat;
        if (hb != null) {
            hb.checkPongTimer();
        }
    }

    public void setAccount(String accountId) {
        this.connectionToken = accountId;
        AllocationDataHolder holder = allocationHolder;
        if (holder != null) {
            for (Object o : holder.getAccounts()) {
                Account a = (Account) o;
                if (accountId.equals(a.getAccountId())) {
                    setCurrentAccount(a);
                    return;
                }
            }
        }
    }

    public void setServerAlias(String alias) {
        serverAlias = alias;
    }

    public void setRegion(String region) {
        regionCode = region;
        defaultRegion = region;
    }

    public void setAccountName(String name) {
        accountName = name;
    }

    public void setAccountAlias(String alias) {
        accountAlias = alias;
    }

    public byte[] getRandomBytes() {
        return randomBytes.clone();
    }

    /** Runs the task on the account-data thread. */
    public void post(Runnable task) {
        allocationListener.enqueue(task);
    }

    public TaskQueueThread getAccountDataListener() {
        return allocationListener;
    }

    // =====================================================================================
    // requests

    /**
     * Sends the request and routes its reply to the callback (null: no reply expected). A
     * request without a message id gets one. Returns the id, or null when not connected.
     */
    public String sendMessage(ConnectionMessage msg, DataCallback callback) {
        String id = msg.getMessageId();
        if ((id == null || id.isEmpty()) && msg instanceof FixMessage) {
            ((FixMessage) msg).addNewId();
            id = msg.getMessageId();
        }
        FixConnection conn = connection;
        if (conn == null || !conn.isConnected()) {
            log.warn("Control.sendMessage: not connected, dropped " + msg);
            return null;
        }
        FixDispatcher d = conn.getFixDispatcher();
        if (callback != null && id != null) {
            d.registerCommand(id, callback);
            long timeout = msg.getTimestamp();
            if (timeout > 0) {
                d.startFixTimeout(id, timeout);
            }
        }
        conn.sendMessage(msg);
        return id;
    }

    /** Sends the request; its reply goes to the callback (a lambda). */
    public String sendMessage(ConnectionMessage msg, app.callbacks.ReplyCallback callback) {
        return sendMessage(msg, (DataCallback) callback);
    }

    /** Sends a message whose reply nobody waits for. */
    public String sendMessage(ConnectionMessage msg) {
        return sendMessage(msg, null);
    }

    /**
     * Sends a ready frame text (e.g. the login request); the callback hears when it cannot be
     * sent.
     */
    public void sendMessage(String frame, MessageCallback callback) {
        FixConnection conn = connection;
        if (conn == null || !conn.isConnected()) {
            if (callback != null) {
                callback.onError("not connected");
            }
            return;
        }
        conn.sendMessage(new TextMessage(frame));
    }

    public String sendRequest(ConnectionMessage msg, DataCallback callback) {
        return sendMessage(msg, callback);
    }

    public String submitCommand(ConnectionMessage msg, DataCallback command) {
        return sendMessage(msg, command);
    }

    public String sendAlertsRequest(ConnectionMessage msg, DataCallback callback) {
        return sendMessage(msg, callback);
    }

    public String sendWatchlistMessage(ConnectionMessage msg, DataCallback callback) {
        return sendMessage(msg, callback);
    }

    public String sendSnapshotRequest(ConnectionMessage msg, DataCallback callback) {
        return sendMessage(msg, callback);
    }

    public String sendSubscription(ConnectionMessage msg, DataCallback callback) {
        return sendMessage(msg, callback);
    }

    public String sendOrderMessage(ConnectionMessage msg, DataCallback callback) {
        return sendMessage(msg, callback);
    }

    /** Sends the order reply ("d"); the answers go to the listener. */
    public String sendOrderMessage(orders.OrderData2 m, orders.OrderStatusListener l) {
        return sendMessage(orders.OrderSubmitMessage.newSubmitMessage(m), new orders.OrderEventHandler(l));
    }

    /** Forgets the callback of the request; a later reply is dropped. */
    public void cancelRequest(String requestId) {
        FixDispatcher d = dispatcher();
        if (d != null && requestId != null) {
            d.removeCommand(requestId);
        }
    }

    public void cancelSubscription(String requestId) {
        cancelRequest(requestId);
    }

    public void releaseCommand(String requestId) {
        cancelRequest(requestId);
    }

    public void cancelOrderRules(String requestId) {
        cancelRequest(requestId);
    }

    /** Registers a processor of unsolicited messages (by its kind, see FixDispatcher). */
    public void registerCommand(DataCallback command) {
        FixDispatcher d = dispatcher();
        if (d != null) {
            d.registerProcessor(command);
        } else {
            pendingProcessors.add(command);
        }
    }

    public void unregisterCommand(DataCallback command) {
        pendingProcessors.remove(command);
        FixDispatcher d = dispatcher();
        if (d != null) {
            d.unregisterProcessor(command);
        }
    }

    public void registerHandler(DataCallback handler) {
        registerCommand(handler);
    }

    public void replaceHandler(DataCallback handler) {
        unregisterCommand(handler);
        registerCommand(handler);
    }

    public void resetCommand(DataCallback command) {
        unregisterCommand(command);
    }

    public void addCommand(DataCallback command) {
        registerCommand(command);
    }

    public void removeCommand(DataCallback command) {
        unregisterCommand(command);
    }

    public void subscribeCommand(DataCallback command) {
        registerCommand(command);
    }

    public void unsubscribeCommand(DataCallback command) {
        unregisterCommand(command);
    }

    public void sendWebDrivenCommand(DataCallback command) {
        registerCommand(command);
    }

    public void removeWebDrivenCommand(DataCallback command) {
        unregisterCommand(command);
    }

    public void registerOrdersCommand(DataCallback command) {
        registerCommand(command);
    }

    public void setSubscription(DataCallback command) {
        registerCommand(command);
    }

    /**
     * Authentication bytes for a farm service: sent base64-encoded in an "AU" message with the
     * service, the kind ("c" challenge answer, "xyz" token protocol) and the farm id.
     */
    public void sendAuthPayload(String service, byte[] payload, String kind, Integer farmId) {
        FixMessage msg = new FixMessage("AU");
        msg.addField(app.xml.tags.AlertFieldIds.SERVICE_TAG.create(service));
        msg.addField(app.xml.tags.AlertFieldIds.SUB_TYPE.create(kind));
        if (farmId != null) {
            msg.addField(app.xml.tags.AlertFieldIds.FARM_ID_TAG.create(String.valueOf(farmId)));
        }
        msg.addField(app.xml.tags.AlertFieldIds.TOKEN_DATA_TAG.create(java.util.Base64.getEncoder().encodeToString(payload)));
        sendMessage(msg, null);
    }

    /** A ready mobile-auth message (MobileAuthParams.buildMessage) is sent as it is. */
    public void sendAuthParams(String frame) {
        sendMessage(frame, events);
    }

    public void sendMobileAuth(LogEntry message) {
        FixMessage msg = new FixMessage("AU");
        msg.addField(app.xml.tags.AlertFieldIds.MESSAGE_TEXT.create(message.getMessage()));
        sendMessage(msg, null);
    }

    public void registerService(String service, int count) {
        authServices.put(service, count);
    }

    public void updateServiceCount(String service, int count) {
        if (count <= 0) {
            authServices.remove(service);
        } else {
            authServices.put(service, count);
        }
    }

    // =====================================================================================
    // accounts and features

    public AllowedFeatures getAuthStore() {
        return authStore;
    }

    /** The read-only (permanent token) access is restricted when the features do not allow it. */
    public boolean isPstRestricted() {
        return !authStore.hasFeature(AllowedFeatures.readOnlyAccess);
    }

    public boolean isTransactionHistoryAllowed() {
        return authStore.isTransactionsTabAllowed();
    }

    /** Orders can go out: the session is logged in, connected and not read-only. */
    public boolean isReadyToTrade() {
        return isSessionReady() && !roleFlag.isReadOnly();
    }

    /** The account application is complete (the features no longer mark the user applicant). */
    public boolean isApplicationFinished() {
        return authStore.isFeaturesLoaded() && !authStore.hasFeature(AllowedFeatures.applicant);
    }

    public AllowedFeatures authStore() {
        return authStore;
    }

    public AllowedFeatures allowedFeatures() {
        return authStore;
    }

    public AllowedFeatures features() {
        return authStore;
    }

    public AllowedFeatures getFeatures() {
        return authStore;
    }

    public AllocationDataHolder getAllocationHolder() {
        return allocationHolder;
    }

    public AllocationDataHolder allocationHolder() {
        return allocationHolder;
    }

    public AllocationDataHolder allocatDataHolder() {
        return allocationHolder;
    }

    /** Installs the account data of the session (set by the login processor). */
    public void setAllocationHolder(AllocationDataHolder holder) {
        allocationHolder = holder;
    }

    public Account getSelectedAccount() {
        return currentAccount;
    }

    public Account selectedAccount() {
        return currentAccount;
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    public Account currentAccount() {
        return currentAccount;
    }

    public Account account() {
        return currentAccount;
    }

    /** The account in force until another is selected (the callers' "previous" one). */
    public Account getPreviousAccount() {
        return currentAccount;
    }

    public Account getPreviousAccountValue() {
        return currentAccount;
    }

    /** Selects the account and tells the account listeners. */
    public void setCurrentAccount(Account account) {
        changeAccount(account, true);
    }

    /**
     * Selects the account; with updateScreens the account listeners are told on the account-data
     * thread.
     */
    public void changeAccount(Account account, boolean updateScreens) {
        Account old = currentAccount;
        if (old != null && old.equals(account)) {
            return;
        }
        currentAccount = account;
        accountChangePending = updateScreens;
        if (updateScreens) {
            allocationListener.enqueue(() -> {
                notifyAccountListeners(account);
                accountChangePending = false;
            });
        }
    }

    public boolean isAccountChangePending() {
        return accountChangePending;
    }

    public final void notifyAccountListeners(Account account) {
        for (AccountFilter l : accountListeners) {
            try {
                l.accountSelected(account);
            } catch (RuntimeException e) {
                CommonUtils2.logErrorWithCause("account listener failed: " + e, e);
            }
        }
    }

    public void addAccountListener(AccountFilter listener) {
        if (listener != null && !accountListeners.contains(listener)) {
            accountListeners.add(listener);
        }
    }

    public void removeAccountListener(AccountFilter listener) {
        accountListeners.remove(listener);
    }

    /** Adds the listener and tells it the selected account at once. */
    public void addObserverAndCallback(AccountFilter listener) {
        addAccountListener(listener);
        listener.accountSelected(currentAccount);
    }

    public void removeObserverAndCallback(AccountFilter listener) {
        removeAccountListener(listener);
    }

    public boolean isMultiAccount() {
        AllocationDataHolder holder = allocationHolder;
        return holder != null && holder.getAccounts().size() > 1;
    }

    public boolean hasMultipleAccounts() {
        return isMultiAccount();
    }

    public boolean hasAllocatedAccounts() {
        AllocationDataHolder holder = allocationHolder;
        return holder != null && !holder.getAccounts().isEmpty();
    }

    public boolean isAccountChooserAllowed() {
        return isMultiAccount() && !roleFlag.isReadOnly();
    }

    public AccountService getAccountService() {
        return accountService;
    }

    public Config getConfig() {
        return config;
    }

    public Config config() {
        return config;
    }

    public final Config config = new Config();

    // =====================================================================================
    // market data

    public MarketDataRegistry getLiveCache() {
        return liveCache;
    }

    public MarketDataRegistry liveCache() {
        return liveCache;
    }

    public MarketDataRegistry getLiveCacheSecondary() {
        return liveCacheSecondary;
    }

    public MarketDataRegistry getRecordStore() {
        return recordStore;
    }

    /** The record of the contract, created on first use. */
    public Record getRecord(ComboContract contract) {
        return liveCache.getOrCreateRecord(contract, null, null);
    }

    /**
     * The record of the contract whose security type is known (kept on the record until the
     * server sends its own); the name "0" or none is the contract's main record.
     */
    public Record getRecord(ComboContract contract, app.contracts.SecurityType secType, String name) {
        Record r = liveCache.getOrCreateRecord(contract, null, app.logging.StringUtils.isEmpty(name) || "0".equals(name) ? null : name);
        if (secType != null && r.text(app.xml.tags.AlertFieldIds.SEC_TYPE.getTag()) == null) {
            r.liveBook.replaceField(app.xml.tags.AlertFieldIds.SEC_TYPE.create(secType.getCode()));
        }
        return r;
    }

    /** The record of the contract with this conid (no exchange). */
    public Record getRecord(int conid) {
        return getRecord(new ComboContract(conid));
    }

    public Record getRecordByConid(String conidEx) {
        return getRecord(new ComboContract(conidEx));
    }

    public Record getRecord(String conidEx) {
        return getRecordByConid(conidEx);
    }

    /** The record of the key (a contract spec, optionally ":suffix"), created on first use. */
    @Override
    public Record getRecordByKey(String key) {
        Record r = liveCache.recordsByKey.get(key);
        if (r != null) {
            return r;
        }
        int colon = key.indexOf(':');
        String spec = colon >= 0 ? key.substring(0, colon) : key;
        String suffix = colon >= 0 ? key.substring(colon + 1) : null;
        return liveCache.getOrCreateRecord(new ComboContract(spec), null, suffix);
    }

    /** A record of the contract kept apart under the name (e.g. a position or order key); "0" is the main record. */
    public Record getRecordWithName(ComboContract contract, String name) {
        return getRecord(contract, null, name);
    }

    /** The record of the key when it exists, without creating one. */
    public Record findRecord(String key) {
        Record r = liveCache.recordsByKey.get(key);
        return r != null ? r : recordStore.recordsByKey.get(key);
    }

    /** The record of a leg of the contract, kept apart under the order key. */
    public Record createRecord(ComboContract leg, ComboContract contract, String orderKey) {
        return liveCache.getOrCreateRecord(leg, contract, orderKey);
    }

    /** The record of a child contract (conid specs), kept apart under the parent's order key. */
    public Record createRecordByIds(String conid, String parentConid, String orderKey) {
        ComboContract parent = app.logging.StringUtils.isNotEmpty(parentConid) ? new ComboContract(parentConid) : null;
        return liveCache.getOrCreateRecord(new ComboContract(conid), parent, orderKey);
    }

    /** Record for one-shot snapshots of the contract, apart from the streaming records. */
    public Record getSnapshotRecord(String conidEx) {
        return recordStore.getOrCreateRecord(new ComboContract(conidEx), null, "snapshot");
    }

    /**
     * Subscribes the records that are not subscribed yet: one "i" request with action S listing
     * their MarketRequests.
     */
    public void sendRecordsList(List<Record> records) {
        List<Record> fresh = new ArrayList<>();
        for (Record r : records) {
            if (r != null && subscribedKeys.add(r.getKey())) {
                fresh.add(r);
            }
        }
        if (!fresh.isEmpty()) {
            sendMarketData("S", liveCache.buildRequests(fresh, null), null);
        }
    }

    /**
     * Subscribes the record, or sends its changed request (fields, settings) when subscribed; a
     * record without listeners (not kept subscribed) is unsubscribed.
     */
    public void sendRecordsUpdate(Record record) {
        if (record == null) {
            return;
        }

        if (!record.hasListeners() && !record.keepSubscribed) {
            unsubscribe(record.getServerId());
            return;
        }
        boolean fresh = subscribedKeys.add(record.getKey());
        List<Record> one = new ArrayList<>();
        one.add(record);
        sendMarketData(fresh ? "S" : "U", liveCache.buildRequests(one, null), null);
    }

    public void sendRecordWithKey(Record record, String accountId) {
        boolean fresh = subscribedKeys.add(record.getKey());
        List<Record> one = new ArrayList<>();
        one.add(record);
        List<MarketRequest> reqs = liveCache.buildRequests(one, null);
        for (MarketRequest r : reqs) {
            r.setAccount(accountId);
        }
        sendMarketData(fresh ? "S" : "U", reqs, null);
    }

    /** Subscribes the record for the selected account. */
    public void sendRecordsToAccount(Record record) {
        Account a = currentAccount;
        sendRecordWithKey(record, a != null ? a.getAccountId() : null);
    }

    public void requestRecord(Record record) {
        sendRecordsUpdate(record);
    }

    public void requestSubscriptions(List<Record> records) {
        sendRecordsList(records);
    }

    public void updateSubscriptions(List<Record> records) {
        for (Record r : records) {
            sendRecordsUpdate(r);
        }
    }

    public void updateSubscription(Record record) {
        sendRecordsUpdate(record);
    }

    /** Ends the subscription of the record of the key: an "i" request with action R. */
    public void unsubscribe(String key) {
        Record r = findRecord(key);
        if (r == null || !subscribedKeys.remove(key)) {
            return;
        }
        List<Record> one = new ArrayList<>();
        one.add(r);
        sendMarketData("R", liveCache.buildRequests(one, null), null);
    }

    public void releaseRecord(String key) {
        unsubscribe(key);
    }

    public void stopUpdates(String key) {
        unsubscribe(key);
    }

    public void startUpdates(String key) {
        sendRecordsUpdate(getRecordByKey(key));
    }

    public void registerRecordKey(String key) {
        sendRecordsUpdate(getRecordByKey(key));
    }

    public void unregisterRecordKey(String key) {
        unsubscribe(key);
    }

    public void releaseConid(String conidEx) {
        unsubscribe(new ComboContract(conidEx).getSpec());
    }

    public void addOrderSubscription(String key) {
        sendRecordsUpdate(getRecordByKey(key));
    }

    public void removeOrderSubscription(String key) {
        unsubscribe(key);
    }

    /** Subscribes every record again (after a reconnect or a changed setting). */
    public void refreshSubscriptions() {
        List<Record> all = new ArrayList<>();
        for (String key : subscribedKeys) {
            Record r = findRecord(key);
            if (r != null) {
                all.add(r);
            }
        }
        if (!all.isEmpty()) {
            sendMarketData("S", liveCache.buildRequests(all, null), null);
        }
    }

    /**
     * Sends the updates of request settings collected meanwhile: an "U" for each subscribed record
     * whose request changed since it was last sent (its request is built again on use).
     */
    public void flushChanges() {
        List<Record> changed = new ArrayList<>();
        for (String key : subscribedKeys) {
            Record r = findRecord(key);
            if (r != null && r.marketRequest == null) {
                changed.add(r);
            }
        }
        if (!changed.isEmpty()) {
            sendMarketData("U", liveCache.buildRequests(changed, null), null);
        }
    }

    /**
     * Asks once for the current data of the record of the key; the reply ("i" with the request
     * id) is applied to the snapshot records and the listener told.
     */
    public String requestSnapshot(String key, RecordListener listener, ExchangeUtils flags) {
        Record r = recordStore.getOrCreateRecord(new ComboContract(key), null, "snapshot");
        if (listener != null) {
            r.addListener(listener);
        }
        return requestSnapshot(r);
    }

    public String requestSnapshot(Record record) {
        record.setSnapshotRequested(true);
        List<Record> one = new ArrayList<>();
        one.add(record);
        List<MarketRequest> reqs = recordStore.buildRequests(one, null);
        for (MarketRequest r : reqs) {
            r.snapshot = true;
        }
        return sendMarketData("S", reqs, new MarketDataCommand(new SnapshotFeed()));
    }

    public void cancelSnapshot(String key) {
        Record r = recordStore.recordsByKey.get(new ComboContract(key).getSpec() + ":snapshot");
        if (r != null) {
            r.setSnapshotRequested(false);
        }
    }

    public void attachSnapshotListener(String key, RecordListener listener) {
        recordStore.getOrCreateRecord(new ComboContract(key), null, "snapshot").addListener(listener);
    }

    public void subscribeRecord(String key, RecordListener listener, ExchangeUtils flags) {
        Record r = getRecordByKey(key);
        r.addListener(listener);
        sendRecordsUpdate(r);
    }

    public void unsubscribeRecord(String key, RecordListener listener, ExchangeUtils flags) {
        Record r = findRecord(key);
        if (r != null) {
            r.removeListener(listener);
            if (!r.hasListeners()) {
                unsubscribe(key);
            }
        }
    }

    /**
     * Sends one market-data request: type "i" (with a reply command: "I" with an id), first field
     * the action, then the MarketRequests.
     */
    public final String sendMarketData(String action, List<MarketRequest> requests, DataCallback replyTo) {
        QuoteRequest msg = replyTo != null ? QuoteRequest.createTagged(action, requests) : QuoteRequest.createPlain(action, requests);
        return sendMessage(msg, replyTo);
    }

    /** Applies server request settings ("target:name/value,...") to the records they name. */
    public void applyRequestSettings(String target, Map<String, String> settings) {
        Record r = liveCache.getRecordByServerId(target);
        if (r == null) {
            r = findRecord(target);
        }
        if (r != null) {
            r.applyRequestSettings(settings);
        }
    }

    /** Marks the contract halted (its orders and positions show it). */
    public void haltContract(String conid, String symbol) {
        if (conid != null) {
            haltedConIds.add(conid);
            if (symbol != null) {
                haltedSymbols.put(conid, symbol);
            }
        }
    }

    @Override
    public void haltContract(int conid, String symbol) {
        haltContract(String.valueOf(conid), symbol);
    }

    @Override
    public void flushPending() {
        flushChanges();
    }

    /** The study profile of the session, shared by the records' security states. */
    @Override
    public app.studies.StudyProfile getStudyProfile() {
        return studyProfile;
    }

    public final app.studies.StudyProfile studyProfile = new app.studies.StudyProfile();

    public void clearHaltedConIds() {
        haltedConIds.clear();
        haltedSymbols.clear();
    }

    public PortfolioDefault getPortfolioDefault() {
        return portfolioDefault;
    }

    public final PortfolioDefault portfolioDefault = new PortfolioDefault();

    public AlertsAccess getAlertsAccess() {
        return alertsAccess;
    }

    public final AlertsAccess alertsAccess = new AlertsAccess();

    public TickerCache getTickerCache() {
        return tickerCache;
    }

    // =====================================================================================
    // parts of the controller

    /** Read-only / read-write access of the session. */
    // =====================================================================================
    // telemetry, settings and session state

    /** The telemetry of the app: events of the screens and the session, sent as "TM" messages. */
    public final TelemetryManager telemetry = new TelemetryManager();

    public TelemetryManager parametersSink() {
        return getParametersSink();
    }

    @Override
    public TelemetryManager getParametersSink() {
        return telemetry;
    }

    /** Sends a telemetry event; the reply (TELEMETRY_RESULT) goes to the callback. */
    public String sendTelemetry(tracking.PendingEvent event, DataCallback callback) {
        FixMessage msg = new FixMessage("TM");
        msg.addField(app.xml.tags.AlertFieldIds.JSON_PAYLOAD.create(event.toPayload()));
        return sendMessage(msg, callback);
    }

    /** External-report events go out as telemetry. */
    public TelemetryManager getEventReporter() {
        return telemetry;
    }

    public boolean isTelemetryAllowed() {
        return authStore.telemetry();
    }

    /** The id of the last order the session submitted, null before any. */
    public volatile Long lastOrderId;

    public Long getLastOrderId() {
        return lastOrderId;
    }

    /** The server's settings of the session: the allowed features. */
    public AllowedFeatures getObserverRegistry() {
        return authStore;
    }

    public AllowedFeatures getSettings() {
        return authStore;
    }

    public AllowedFeatures settings() {
        return authStore;
    }

    public AllowedFeatures getUserSettings() {
        return authStore;
    }

    public AllowedFeatures getFeatureConfig() {
        return authStore;
    }

    public AllowedFeatures getSessionState() {
        return authStore;
    }

    public AllowedFeatures getServerFeatures() {
        return authStore;
    }

    /** Whether dialogs of the session may show now; told when one closes. */
    public SessionNotifier getAuthProviderValue() {
        return notifier;
    }

    /**
     * What the server sends unasked while the user works: notices ("u") and async alert events
     * go to the message dialogs, prompts ("R" M) to the prompt dialogs of the current screen.
     * They show once the session is logged in (isActive).
     */
    public final SessionNotifier notifier = new SessionNotifier();

    public class SessionNotifier implements notify.NotifyProcessor {
        private volatile atws.shared.app.AsyncMessageManager messages;
        private volatile atws.shared.app.AsyncPromptManager prompts;

        public synchronized atws.shared.app.AsyncMessageManager getMessages() {
            if (messages == null) {
                messages = new atws.shared.app.AsyncMessageManager(app.nav.AppFacade.getConnectionHost().getAppPlatform());
            }
            return messages;
        }

        public synchronized atws.shared.app.AsyncPromptManager getPrompts() {
            if (prompts == null) {
                prompts = new atws.shared.app.AsyncPromptManager(app.nav.AppFacade.getConnectionHost().getAppPlatform());
            }
            return prompts;
        }

        @Override
        public void onNotifyMessage(AlertMessage message) {
            getMessages().addMessage(notify.AlertEvent.fromMessage(message));
        }

        @Override
        public void onAlertEvent(notify.AlertEvent event) {
            getMessages().addMessage(event);
        }

        @Override
        public void onPrompt(app.contracts.PromptRequest prompt) {
            getPrompts().addPrompt(prompt);
        }

        /** Dialogs may show: the session is logged in. */
        public boolean isActive() {
            return loggedIn;
        }

        /** Dialogs may show and be answered: logged in and connected. */
        public boolean isReady() {
            return loggedIn && isConnected();
        }

        /** A dialog of the screen closed: the next waiting message or prompt may show. */
        public void onDialogDismissed(atws.activity.base.RequestCodeHost host) {
            atws.shared.app.AsyncMessageManager m = messages;
            if (m != null) {
                m.scheduleRefresh();
            }
            atws.shared.app.AsyncPromptManager p = prompts;
            if (p != null) {
                p.scheduleRefresh();
            }
        }
    }

    /** The session itself answers isLoggedIn, isReady and isReadOnly. */
    public Control getAuthState() {
        return this;
    }

    public Control connectionState() {
        return this;
    }

    public Control userState() {
        return this;
    }

    public Control getAccountSettings() {
        return this;
    }

    public boolean isReady() {
        return isConnected() && loggedIn;
    }

    /** The login kind: 1 paper (ReadOnlyAccessController.PAPER_MODE), 0 live. */
    public Integer getLoginType() {
        return paperMode ? 1 : 0;
    }

    public Integer getMode() {
        return getLoginType();
    }

    public boolean isDialogDismissible() {
        return !loginPending;
    }

    public boolean hasImpactAccount() {
        return currentAccount != null && authStore.isImpactAccount();
    }

    public boolean isMultiPanelMode() {
        return atws.shared.util.BaseUIUtil.isTabletLayout();
    }

    public boolean isTabletMode() {
        return atws.shared.util.BaseUIUtil.isTabletLayout();
    }

    public boolean allowsSplitLayout() {
        return atws.shared.util.BaseUIUtil.isTabletLayout() && authStore.isSplitLayoutAllowed();
    }

    public boolean useWebAppSwap() {
        return authStore.isWebAppSwapEnabled();
    }

    public boolean isContactRestricted() {
        return authStore.isContactRestricted();
    }

    public boolean isTransactionManagerEnabled() {
        return authStore.isTransactionManagerEnabled();
    }

    public boolean canCancelOrders() {
        return !isReadOnly() && authStore.isTradingAllowed();
    }

    public boolean isForcedCloudAllowed() {
        return authStore.hasFeature(AllowedFeatures.allowCloud);
    }

    public boolean isCommissionEnabled() {
        return authStore.isCommissionEnabled();
    }

    public boolean privacyModeSupported() {
        return authStore.isPrivacyModeSupported();
    }

    /** The order-submit counter was already shown its dialog. */
    public boolean orderSubmitProcessed() {
        return lastOrderId != null;
    }

    /** The listener of the pages that finish an application, null while none is shown. */
    public volatile ApplicationPageListener pageListener;

    public ApplicationPageListener getPageListener() {
        return pageListener;
    }

    public interface ApplicationPageListener {
        boolean isCanFinishApplication();
    }

    /** The finish-application sheet waits to be told it was dismissed once. */
    public final java.util.concurrent.atomic.AtomicBoolean dismissNotificationPending = new java.util.concurrent.atomic.AtomicBoolean(true);

    public boolean needsDismissNotification() {
        return dismissNotificationPending.get();
    }

    public void notifyDismissed(boolean dismissed) {
        dismissNotificationPending.set(!dismissed);
    }

    /** Session values the server sends with the allowed features (alert defaults, time zones). */
    public volatile String mtaDefaults;
    public volatile String mtaTimezones;
    public volatile String predefinedWatchlistsTag;

    public void applySessionSettings(AlertMessage alert) {
        String v = app.xml.tags.AlertFieldIds.MTA_DEFAULTS.decode(alert.getPayload());
        if (v != null) {
            mtaDefaults = v;
        }
        v = app.xml.tags.AlertFieldIds.MTA_TIMEZONES.decode(alert.getPayload());
        if (v != null) {
            mtaTimezones = v;
        }
        v = app.xml.tags.AlertFieldIds.WATCHLIST_NAME.decode(alert.getPayload());
        if (v != null) {
            predefinedWatchlistsTag = v;
        }
    }

    public app.mta.MtaDefaults getReportSettings() {
        String d = mtaDefaults;
        return d != null ? new app.mta.MtaDefaults(d) : null;
    }

    /** The time zones alerts may use. */
    public utils.StringVector getReportFilters() {
        String z = mtaTimezones;
        return z != null ? utils.StringUtils.splitToList(z, FixUtils.ITEM_SEPARATOR) : null;
    }

    public String getPredefinedWatchlistsTag() {
        return predefinedWatchlistsTag != null ? predefinedWatchlistsTag : regionCode;
    }

    /** The alert whose notification settings new alerts start from. */
    public volatile app.alert.AlertInfo alertDefaults;

    public void setAlertSettings(app.alert.AlertInfo alert) {
        alertDefaults = alert;
    }

    /** The study profile of the session: the trading hours of the chart source. */
    public app.studies.StudySource getAccountSummary() {
        return accountSummary;
    }

    public final app.studies.StudySource accountSummary = new app.studies.StudySource(null, "");

    /** A short log of what the web app screens did (shown in the debug log and the bug report). */
    public final EventLog eventLog = new EventLog();

    public EventLog eventLog() {
        return eventLog;
    }

    public static class EventLog {
        private final List<String> entries = new CopyOnWriteArrayList<>();

        public void add(String source, String event) {
            String line = System.currentTimeMillis() + " " + source + ": " + event;
            entries.add(line);
            while (entries.size() > 200) {
                entries.remove(0);
            }
            CommonUtils2.logDebug(line);
        }

        public List<String> getEntries() {
            return new ArrayList<>(entries);
        }
    }

    /** Sends a log line to the server ("LM"). */
    public String logMessage(String text, notify.LoggingMessage.Severity severity) {
        return sendMessage(notify.LoggingMessage.create(text, null, null, severity), null);
    }

    /**
     * The user asks to use another device for the second factor: the login's factor is dropped and
     * the password phase's result asked again (XYZ 773 request); the server's answer offers the
     * login's factors, chosen from as after the password.
     */
    public void changeDevice() {
        com.connection.auth2.AuthenticationHandler handler = com.connection.auth2.AuthenticationHandler.current.get();
        handler.protocol.setMethod(0);
        handler.protocol.setFlagged(true);
        handler.sendXYZMessage(new com.connection.auth2.AccountMenuSubscription(com.connection.auth2.XyzMessage.TYPE_REQUEST, handler.logger));
    }

    /** Positions are shown in the base currency (hydra on) or in their own. */
    public volatile boolean hydra;

    public void activateHydra(boolean active) {
        hydra = active;
    }

    // =====================================================================================
    // portfolio

    /** The portfolios of the session by account and type. */
    public final Map<String, zalbevio.ZalbeVio> portfolios = new ConcurrentHashMap<>();

    public zalbevio.ZalbeVio getPortfolio(Account account, zalbevio.ZalbeVioType type) {
        if (account == null) {
            return null;
        }
        String key = account.getAccountId() + "|" + type;
        zalbevio.ZalbeVio p = portfolios.get(key);
        if (p == null) {
            p = new zalbevio.ZalbeVio(account, type);
            zalbevio.ZalbeVio prev = portfolios.putIfAbsent(key, p);
            if (prev != null) {
                p = prev;
            }
        }
        return p;
    }

    /** The portfolio of the type for the selected account. */
    public zalbevio.ZalbeVio getPortfolio(zalbevio.ZalbeVioType type) {
        return getPortfolio(currentAccount, type);
    }

    public zalbevio.ZalbeVio getZalbeVio(zalbevio.ZalbeVioType type) {
        return getPortfolio(type);
    }

    public zalbevio.ZalbeVio getPositions(zalbevio.ZalbeVioType type) {
        return getPortfolio(type);
    }

    /** The portfolio of the type of the selected account when it exists, without creating one. */
    public zalbevio.ZalbeVio findActivePortfolio(zalbevio.ZalbeVioType type) {
        Account a = currentAccount;
        return a != null ? portfolios.get(a.getAccountId() + "|" + type) : null;
    }

    /** The partitions of the portfolio as the server last sent them. */
    public volatile zalbevio.PartitionStorage partitionStorage = new zalbevio.PartitionStorage(new ArrayList());

    public zalbevio.PartitionStorage getPortfolioSettings() {
        return partitionStorage;
    }

    public void setPartitionStorage(zalbevio.PartitionStorage storage) {
        partitionStorage = storage;
    }

    /** Receives the partition rows of the partitioned portfolio, null to stop. */
    public volatile Object partitionRowsHandler;

    public void setPartitionRowsHandler(Object handler) {
        partitionRowsHandler = handler;
    }

    /** Expanded partitions follow the user's last choice (propagated to new rows) while set. */
    public volatile boolean propagateExpansion = true;

    public void propagateFlag(boolean propagate) {
        propagateExpansion = propagate;
    }

    /** The portfolios are asked again (the partitions changed). */
    public void notifyPortfolioChanged() {
        refreshSubscriptions();
    }

    /**
     * A portfolio message starts: the records of its positions are created on use. The records
     * already live keep their data (the quotes the screens stream, the full snapshot's fields).
     */
    public void initialize() {
    }

    /** The records of the account's positions are dropped: the next use asks again. */
    public void resetAccountCache() {
        for (Record r : new ArrayList<>(liveCache.recordsByKey.values())) {
            if (!r.hasListeners()) {
                r.reset();
            }
        }
    }

    /** The live-orders storage under the key (a fresh one per subscription). */
    public orders.JaltaVioStorage getJaltaVioStorage(String key) {
        return new orders.JaltaVioStorage(key);
    }

    public Account getAccount() {
        return currentAccount;
    }

    /** P&L rows of the book trader, kept for the session. */
    public final app.itemlist.ItemListModel pnlCache = new app.itemlist.ItemListModel();

    public app.itemlist.ItemListModel getPnlCache() {
        return pnlCache;
    }

    /** Recent-quotes counters ("RC"): a listener subscribes, null ends it. */
    public volatile String recentQuotesCountersId;

    public void subscribeRecentQuotesCounters(portfolio.PortfolioListener listener, boolean locked) {
        String prev = recentQuotesCountersId;
        if (prev != null) {
            cancelRequest(prev);
            recentQuotesCountersId = null;
        }
        FixMessage msg = new FixMessage("RC");
        msg.addField(app.xml.tags.AlertFieldIds.SUB_TYPE.create(listener != null ? "S" : "U"));
        msg.addField(app.xml.tags.AlertFieldIds.LOCKED.create(locked));
        recentQuotesCountersId = sendMessage(msg, listener != null ? new portfolio.RecentQuotesCounters(listener) : null);
    }

    // =====================================================================================
    // contracts and market data

    /** The record of the contract the description names. */
    public Record findContract(app.contracts.ContractDescription2 description) {
        return getRecord(description.getConid());
    }

    public Record getTickerData(app.contracts.ContractDescription2 description) {
        return findContract(description);
    }

    /** The exchanges of the BBO of the key: code to name, as the server sent them ("BE"). */
    public final Map<String, Map<String, String>> bboExchanges = new ConcurrentHashMap<>();

    public Map<String, String> getBboExchanges(String key) {
        Map<String, String> m = bboExchanges.get(key);
        if (m == null) {
            requestBboExchanges(key);
        }
        return m;
    }

    /** Asks for the exchange names of the BBO key; the reply lists CODE and NAME pairs. */
    private String requestBboExchanges(final String key) {
        FixMessage msg = new FixMessage("BE");
        msg.addField(app.xml.tags.AlertFieldIds.KEY.create(key));
        return sendMessage(msg, new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                Map<String, String> names = new java.util.LinkedHashMap<>();
                utils.StringVector codes = (utils.StringVector) app.fix.AlertUtils.toFieldTable(reply.getFieldMap()).get(app.xml.tags.AlertFieldIds.CODE.getTag());
                utils.StringVector labels = (utils.StringVector) app.fix.AlertUtils.toFieldTable(reply.getFieldMap()).get(app.xml.tags.AlertFieldIds.NAME.getTag());
                for (int i = 0; codes != null && i < codes.size(); i++) {
                    names.put(codes.getString(i), labels != null && i < labels.size() ? labels.getString(i) : codes.getString(i));
                }
                bboExchanges.put(key, names);
            }
        });
    }

    /** The details of the contract ("g" with the fields asked for); the reply goes to the listener. */
    public String requestContractDetails(ComboContract contract, String fieldsMask, app.contracts.DetailsListener listener) {
        app.contracts.ContractRequest req = app.contracts.ContractRequest.create(contract.getSpec(), null);
        if (fieldsMask != null) {
            req.addField(app.xml.tags.AlertFieldIds.FLAGS.create(fieldsMask));
        }
        return sendMessage(req, new app.contracts.ReplyHandler(listener));
    }

    /** Symbol search ("f"); results go to the listener. */
    public String sendContractSearch(String text, contract.ContractMessage.SearchBy searchBy, String partialSearchTicker,
                                     app.contracts.SearchListener listener, contract.ContractMessage.SearchType searchType,
                                     String partialSearchIndex, String id, String callback) {
        app.contracts.SecurityQueryRequest req = new app.contracts.SecurityQueryRequest();
        req.addNewId();
        req.addField(app.xml.tags.AlertFieldIds.QUERY_TEXT.create(text));
        if (searchBy != null) {
            req.addField(app.xml.tags.AlertFieldIds.QUERY_FILTER.create(searchBy.code()));
        }
        if (searchType != null) {
            req.addField(app.xml.tags.AlertFieldIds.QUERY_FLAGS.create(searchType.code()));
        }
        if (partialSearchTicker != null) {
            req.addField(app.xml.tags.AlertFieldIds.TICKER.create(partialSearchTicker));
        }
        if (partialSearchIndex != null) {
            req.addField(app.xml.tags.AlertFieldIds.INDEX.create(partialSearchIndex));
        }
        if (id != null) {
            req.addField(app.xml.tags.AlertFieldIds.SEARCH_KEY.create(id));
        }
        if (callback != null) {
            req.addField(app.xml.tags.AlertFieldIds.REFERENCE.create(callback));
        }
        return sendMessage(req, new app.contracts.ResponseDispatcher(listener));
    }

    /** Many contracts of one search ("h"); the reply goes to the listener. */
    public String requestMassContracts(app.contracts.RequestBuilder request, app.contracts.ContractListener listener) {
        return sendMessage((ConnectionMessage) app.contracts.DetailMessage.create(request), new app.contracts.MassContractHandler(listener));
    }

    /** The strikes of an expiry ("SK"): the calls and the puts. */
    public String requestStrikes(String key, app.contracts.SecurityType secType, String right, final app.contracts.PairListener listener) {
        FixMessage msg = new FixMessage("SK");
        msg.addField(app.xml.tags.AlertFieldIds.KEY.create(key));
        msg.addField(app.xml.tags.AlertFieldIds.SEC_TYPE.create(secType.getCode()));
        if (right != null) {
            msg.addField(app.xml.tags.AlertFieldIds.RIGHT.create(right));
        }
        return sendMessage(msg, new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                java.util.Hashtable table = app.fix.AlertUtils.toFieldTable(reply.getFieldMap());
                utils.PipeVector calls = (utils.PipeVector) table.get(app.xml.tags.AlertFieldIds.PRIMARY_LIST.getTag());
                utils.PipeVector puts = (utils.PipeVector) table.get(app.xml.tags.AlertFieldIds.SECONDARY_LIST.getTag());
                listener.onPair(calls != null ? calls : new utils.PipeVector(), puts != null ? puts : new utils.PipeVector());
            }

            @Override
            public void onError(String error) {
                listener.onText(error);
            }
        });
    }

    /**
     * The probabilities ("PP") of the market reaching each of the prices by the time (millis): the
     * reply repeats PRICE and VALUE (0..1) per price, in request order; an entry without a
     * readable value is null.
     */
    public String requestPriceProbabilities(final probability.IPriceProbabilityProcessor processor, String conidExchange, long time, List prices) {
        FixMessage msg = new FixMessage("PP");
        msg.addField(app.xml.tags.AlertFieldIds.CONIDEX.create(conidExchange));
        msg.addField(app.xml.tags.AlertFieldIds.TIMESTAMP.create(Long.toString(time)));
        for (Object price : prices) {
            msg.addField(app.xml.tags.AlertFieldIds.PRICE.create(price));
        }
        return sendMessage(msg, new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                java.util.Hashtable table = app.fix.AlertUtils.toFieldTable(reply.getFieldMap());
                utils.StringVector replyPrices = (utils.StringVector) table.get(app.xml.tags.AlertFieldIds.PRICE.getTag());
                utils.StringVector values = (utils.StringVector) table.get(app.xml.tags.AlertFieldIds.VALUE.getTag());
                List<probability.PriceProbability> result = new ArrayList<>();
                for (int i = 0; replyPrices != null && i < replyPrices.size(); i++) {
                    try {
                        double value = Double.parseDouble(values.getString(i));
                        result.add(new probability.PriceProbability(Double.parseDouble(replyPrices.getString(i)), value));
                    } catch (RuntimeException e) {
                        result.add(null);
                    }
                }
                processor.onProbabilities(result);
            }

            @Override
            public void onError(String error) {
                processor.fail(error);
            }
        });
    }

    /** Contract clarification ("cc"); the result goes to the callback. */
    public String requestContractClarification(String conid, crypto.ContractClarificationOrigin origin, long lastTimeStamp,
                                               TradeAction action, orders.OrderTypeSpec orderTypeSpec, ComboContract combo,
                                               orders.TimeInForce tif, contract.clarification.ClarificationCallback callback) {
        return sendMessage(contract.clarification.ClarificationRequest.createRequest(conid, origin, lastTimeStamp, action, orderTypeSpec, combo, tif),
                new contract.clarification.ClarificationCallbackAdapter(callback));
    }

    /** Contract clarification of one type for a contract, with no origin, side, order type or tif. */
    public String requestContractClarification(String clarificationType, ComboContract combo,
                                               contract.clarification.ClarificationCallback callback) {
        return requestContractClarification(clarificationType, null, 0L, null, null, combo, null, callback);
    }

    /** Server configuration entries ("CF"): the reply fills the items in (value or error). */
    public String requestItems(final List items, final config.ConfigCallback callback) {
        FixMessage msg = new FixMessage("CF");
        for (Object o : items) {
            msg.addField(app.xml.tags.AlertFieldIds.ITEM_KEY.create(((config.ConfigItem) o).getKey()));
        }
        return sendMessage(msg, new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                java.util.Hashtable table = app.fix.AlertUtils.toFieldTable(reply.getFieldMap());
                utils.StringVector keys = (utils.StringVector) table.get(app.xml.tags.AlertFieldIds.ITEM_KEY.getTag());
                utils.StringVector values = (utils.StringVector) table.get(app.xml.tags.AlertFieldIds.ITEM_VALUE.getTag());
                utils.StringVector errors = (utils.StringVector) table.get(app.xml.tags.AlertFieldIds.ERROR.getTag());
                for (Object o : items) {
                    config.ConfigItem item = (config.ConfigItem) o;
                    int i = keys != null ? keys.indexOf(item.getKey()) : -1;
                    if (i >= 0) {
                        item.setValue(values != null && i < values.size() ? values.getString(i) : null);
                        item.setError(errors != null && i < errors.size() ? errors.getString(i) : null);
                    }
                }
                callback.onResponse(items);
            }

            @Override
            public void onError(String error) {
                CommonUtils2.logError("config request failed: " + error);
                callback.onResponse(null);
            }
        });
    }

    /** The private-label links ("PL"): the positions and the currency links. */
    public String requestPrivateLabelInfo(app.positions.PositionsCallback callback) {
        return sendMessage(new FixMessage("PL"), new app.positions.PositionsDataHandler(callback));
    }

    /** The legs of a combo: their records are created and subscribed for the combo's account. */
    public void setComboLegs(List rows, ComboContract combo) {
        for (Object o : rows) {
            if (o instanceof Record) {
                Record leg = (Record) o;
                leg.setParentContract(combo);
                sendRecordsToAccount(leg);
            }
        }
    }

    // option chains and performance ("OD", see PerfRequest)

    public String requestOptionChain(app.optionchain.PerfRequest request, app.optionchain.ExpirationsLoadCallback callback) {
        return sendMessage(request, new app.optionchain.ExpirationsHandler(callback));
    }

    public String requestContracts(app.optionchain.PerfRequest request, app.optionchain.ContractsLoadCallback callback) {
        return sendMessage(request, new app.optionchain.ContractsHandler(callback));
    }

    public String requestGardeNor(app.optionchain.PerfRequest request, app.optionchain.StrikeLoadCallback callback) {
        return sendMessage(request, new app.optionchain.SecurityDefinitionHandler(callback));
    }

    public String requestComboIdentifier(app.optionchain.PerfRequest request, app.optionchain.ObjectLoadCallback callback) {
        return sendMessage(request, new app.optionchain.SingleValueHandler(callback));
    }

    /** The exchanges of a performance chart: a JSON with "exchanges" and "current_exchange". */
    public String requestPerfChart(app.optionchain.PerfRequest request, final app.optionchain.ExchangesLoadCallback callback) {
        return sendMessage(request, new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                String json = app.xml.tags.AlertFieldIds.jsonData.get(reply.getMessage());
                try {
                    org.json.JSONObject data = new org.json.JSONObject(json != null ? json : "{}");
                    List<String> exchanges = new ArrayList<>();
                    org.json.JSONArray a = data.optJSONArray("exchanges");
                    for (int i = 0; a != null && i < a.length(); i++) {
                        exchanges.add(a.optString(i));
                    }
                    callback.onLoaded(exchanges, data.optString("current_exchange", null));
                } catch (org.json.JSONException e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    // =====================================================================================
    // orders and trades

    /** Submits the order ("d"); the answers (order rows, prompts, errors) go to the listener. */
    public String submitOrder(orders.OrderItem order, orders.OrderStatusListener listener) {
        FixMessage msg = orders.OrderSubmitMessage.newSubmitMessageFromOrder(order);
        String id = sendMessage(msg, new orders.OrderEventHandler(listener));
        if (id == null && listener != null) {
            listener.onError("not connected", null);
        }
        return id;
    }

    /** Submits the order request ("d") with its attached orders; the answers go to the listener. */
    public String submitOrder(orders.OrderRequest request, orders.OrderStatusListener listener) {
        request.setTimestamp(30000L);
        request.addNewId();
        request.writeOrderFields(request);
        String id = sendMessage(request, new orders.OrderEventHandler(listener));
        if (id == null && listener != null) {
            listener.onError("not connected", null);
        }
        return id;
    }

    /** Cancels the order(s) ("s"); the reply goes to the listener. */
    public String cancelOrder(orders.OrderMessage2 cancel, orders.RawOrdersListener listener) {
        return sendMessage(cancel, new orders.OrdersCallbackAdapter(listener));
    }

    /** The order rules of a contract and side ("c"); the rules or the error go to the listener. */
    public String requestOrderRules(orders.OrderRulesParams params, orders.OrderRulesListener listener) {
        return ControlFacade.instance().requestOrderRules(params, new orders.OrderRulesCallback(listener));
    }

    /** The algos of a contract ("ad"); the reply goes to the listener. */
    public String requestAlgos(ComboContract contract, List filter, boolean eods, boolean atRiskCan, orders.OrderEventListener listener) {
        return sendMessage(new orders.AdvancedOrderMessage(contract, filter, eods, atRiskCan), new orders.OneShotListener(listener));
    }

    /** The status record of an order, subscribed by its user. */
    public orders.OrderStatusRecord newOrdersCommand(Long orderId) {
        return new orders.OrderStatusRecord(orderId);
    }

    /** The status of an order ("m", by order id or perm id); each order of the reply goes to the callback's onItem. */
    public String requestOrderStatus(Long orderId, boolean permId, long timeoutMs, final orders.OrderSubmitCallback callback) {
        FixMessage msg = new FixMessage("m");
        msg.addField((permId ? app.xml.tags.AlertFieldIds.ORDER_REF : app.xml.tags.AlertFieldIds.ORDER_ID).create(String.valueOf(orderId)));
        if (timeoutMs > 0) {
            msg.setTimestamp(timeoutMs);
        }
        return sendMessage(msg, new orders.OrderMessageHandler(callback, false));
    }

    /** The processor of orders sent from the chart: submits them and routes the answers. */
    public OrderProcessor orderProcessor() {
        return orderProcessor;
    }

    public final OrderProcessor orderProcessor = new OrderProcessor();

    public class OrderProcessor {
        public String submit(orders.OrderItem order, orders.OrderStatusListener listener) {
            return submitOrder(order, listener);
        }

        public String cancel(orders.OrderMessage2 cancel, orders.RawOrdersListener listener) {
            return DebugFlags.getInstance().cancelOrder(cancel, listener);
        }
    }

    /** The executions of an account ("j"); the rows go to the listener. Returns the request id. */
    public String sendPositionRequest(String accountId, app.impact.icons.TagBitmask fields, int clientId, String cqcInstId, String permId,
                                      long seqNo, app.trades.ResultListener listener) {
        return sendMessage(app.trades.OrderRequest.createOrderRequest(accountId, fields, clientId, cqcInstId, permId, seqNo),
                new app.trades.ResultListenerAdapter(listener));
    }

    /** The fields of one execution ("k"); the reply goes to the listener. */
    public String requestTradeDetails(String executionId, String cqcInstId, app.impact.icons.FlagSet fields, app.trades.TradeListener listener) {
        return sendMessage((ConnectionMessage) app.trades.FieldRequest.createRequest(executionId, cqcInstId, fields), new app.trades.TradeListenerAdapter(listener));
    }

    /** The alerts storage of a subscriber (orders of the alerts). */
    public app.alert.AlertsStorage newNetworkCommand() {
        return new app.alert.AlertsStorage();
    }

    public app.alert.AlertsStorage createAlertsStorage() {
        return new app.alert.AlertsStorage();
    }

    /** The disclaimers of the alerts ("DS"): key to text. */
    public String requestDisclaimers(final disclaimer.DisclaimerCallback callback) {
        return sendMessage(new FixMessage("DS"), new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                Map<String, String> map = new java.util.LinkedHashMap<>();
                java.util.Hashtable table = app.fix.AlertUtils.toFieldTable(reply.getFieldMap());
                utils.StringVector keys = (utils.StringVector) table.get(app.xml.tags.AlertFieldIds.KEY.getTag());
                utils.StringVector texts = (utils.StringVector) table.get(app.xml.tags.AlertFieldIds.TEXT.getTag());
                for (int i = 0; keys != null && i < keys.size(); i++) {
                    map.put(keys.getString(i), texts != null && i < texts.size() ? texts.getString(i) : null);
                }
                callback.onResult(map);
            }

            @Override
            public void onError(String error) {
                callback.onResult(null);
            }
        });
    }

    /** Runs a saved scanner ("sc" with the scanner's JSON); the items go to the listener. */
    public String requestTradingInfo(atws.contract.info.ScannerContent content, final atws.contract.info.ScannerItemsListener listener) {
        FixMessage msg = new FixMessage("sc");
        msg.addField(app.xml.tags.AlertFieldIds.SCANNER_CONTENT.create(content.encodeJSON().toString()));
        return sendMessage(msg, new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                listener.onItemsLoaded(new atws.contract.info.ScannerResponse(reply).getContentItems());
            }

            @Override
            public void onError(String error) {
                listener.onNamesLoaded(new String[] {error});
            }
        });
    }

    /**
     * The dividends and other adjustments of the contract ("DV"): the reply's JSON_DATA holds a
     * JSON array of adjustments; an error or an unreadable reply gives an empty list.
     */
    public String requestDividends(String conId, final java.util.function.Consumer<List<dividends.ContractAdjustment>> callback) {
        FixMessage msg = new FixMessage("DV");
        msg.addField(app.xml.tags.AlertFieldIds.CONID.create(conId));
        return sendMessage(msg, new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                List<dividends.ContractAdjustment> items = new ArrayList<>();
                String json = reply.getString(app.xml.tags.AlertFieldIds.JSON_DATA.getTag());
                try {
                    org.json.JSONArray array = new org.json.JSONArray(json != null ? json : "[]");
                    for (int i = 0; i < array.length(); i++) {
                        items.add(new dividends.ContractAdjustment(array.getJSONObject(i)));
                    }
                } catch (org.json.JSONException e) {
                    CommonUtils2.logError("requestDividends: unreadable reply " + e.getMessage());
                    items.clear();
                }
                callback.accept(items);
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                callback.accept(new ArrayList<>());
            }
        });
    }

    /**
     * The calendar spreads of a futures contract on an exchange ("FS"). The message type and the
     * reply form were chosen here, after requestDividends: the reply's JSON_DATA holds an array of
     * spreads (key, name, leftDate, rightDate, leftDesc, rightDesc); an error or an unreadable
     * reply gives an empty list.
     */
    public String requestFutureSpreads(String conId, String exchange, final java.util.function.Consumer<List<spreadui.FutureContract>> callback) {
        FixMessage msg = new FixMessage("FS");
        msg.addField(app.xml.tags.AlertFieldIds.CONID.create(conId));
        msg.addField(app.xml.tags.AlertFieldIds.EXCHANGE.create(exchange));
        return sendMessage(msg, new ReplyCommand() {
            @Override
            public void onMessage(AlertMessage reply) {
                List<spreadui.FutureContract> items = new ArrayList<>();
                String json = reply.getString(app.xml.tags.AlertFieldIds.JSON_DATA.getTag());
                try {
                    org.json.JSONArray array = new org.json.JSONArray(json != null ? json : "[]");
                    for (int i = 0; i < array.length(); i++) {
                        items.add(new spreadui.FutureContract(array.getJSONObject(i)));
                    }
                } catch (org.json.JSONException e) {
                    CommonUtils2.logError("requestFutureSpreads: unreadable reply " + e.getMessage());
                    items.clear();
                }
                callback.accept(items);
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                callback.accept(new ArrayList<>());
            }
        });
    }

    /** The filters of a scanner; msgType is the scanner's filters message type (e.g. "SM"). */
    public String requestScannerFilters(String msgType, requests.FiltersRequest.Callback callback) {
        return sendMessage(new FixMessage(msgType), new requests.FiltersRequest(callback));
    }

    /**
     * The instruments of a scanner (msgType e.g. "SQ"), limited to the symbols when there are
     * any (one SYMBOL field each).
     */
    public String requestScannerInstruments(String msgType, String[] symbols, requests.InstrumentsRequest.Callback callback) {
        FixMessage msg = new FixMessage(msgType);
        if (symbols != null) {
            for (String symbol : symbols) {
                msg.addField(app.xml.tags.AlertFieldIds.SYMBOL.create(symbol));
            }
        }
        return sendMessage(msg, new requests.InstrumentsRequest(callback));
    }

    /** The holdings of the swap ("SH"), as JSON to the callback. */
    public String requestSwapHoldings(app.contracts.CallbackAdapter.ResponseCallback callback) {
        return sendMessage(new FixMessage("SH"), new app.contracts.CallbackAdapter(callback));
    }

    /** A JSON request relayed by the server ("JP" with the industries query). */
    public String requestMessageForwarding(app.contracts.MessageForwarder.MessageCallback callback) {
        FixMessage msg = new FixMessage("JP");
        msg.addField(app.xml.tags.AlertFieldIds.JSON_PAYLOAD.create("{\"T\":\"industries\"}"));
        return sendMessage(msg, new app.contracts.MessageForwarder(callback));
    }

    /** The underlying of a swap: its market data ("UD"), applied to the record of the key. */
    public final Map<String, String> underlyingRequests = new ConcurrentHashMap<>();

    public String requestUnderlyingData(final String key, final RecordListener listener, ContractCode code) {
        cancelUnderlyingData(key);
        Record underlying = getRecordByConid(code.toConidEx());
        underlying.addListener(listener);
        String id = sendRecordWithRequest(underlying);
        if (id != null) {
            underlyingRequests.put(key, underlying.getKey());
        }
        return id;
    }

    private String sendRecordWithRequest(Record record) {
        sendRecordsUpdate(record);
        return record.getKey();
    }

    public void cancelUnderlyingData(String key) {
        String underlyingKey = underlyingRequests.remove(key);
        if (underlyingKey != null) {
            unregisterRecordKey(underlyingKey);
        }
    }

    // =====================================================================================
    // charts

    public history.TimeSeriesManager getTimeSeries() {
        return history.TimeSeriesManager.getInstance();
    }

    // =====================================================================================
    // replies

    /**
     * A reply handler of the requests above: the reply message or the error (a reply with an
     * error text, or the connection failing) and a timeout.
     */
    public abstract static class ReplyCommand extends BaseCommand {
        @Override
        public abstract void onMessage(AlertMessage reply);

        @Override
        public void onError(String error) {
            CommonUtils2.logError("request failed: " + error);
        }

        @Override
        public void onTimeout() {
            onError("timeout");
        }
    }

    public static class RoleFlag {
        public volatile Boolean readOnly;

        /** True once the login told the access, and it is read-write. */
        public boolean isReadWrite() {
            return Boolean.FALSE.equals(readOnly);
        }

        public boolean isReadOnly() {
            return Boolean.TRUE.equals(readOnly);
        }

        public void setReadOnly(boolean value) {
            readOnly = value;
        }
    }

    /** The market the login belongs to. */
    public static class TickerCache {
        public volatile String market;

        public void setMarket(String market) {
            this.market = market;
        }

        public String getMarket() {
            return market;
        }
    }

    /** The default portfolio of the session: set when the login is applied. */
    public class PortfolioDefault {
        public volatile String accountId;

        public void setState() {
            Account a = currentAccount;
            accountId = a != null ? a.getAccountId() : null;
        }

        public String getAccountId() {
            return accountId;
        }
    }

    /** Alerts shown for the session; cleared when a new login is applied. */
    public static class AlertsAccess {
        public final List<AlertMessage> alerts = new CopyOnWriteArrayList<>();

        public void add(AlertMessage alert) {
            alerts.add(alert);
        }

        public void clearAlerts() {
            alerts.clear();
        }
    }

    /** Access to the account-data requests of the session. */
    public static class AccountService {
        public final AllocationDataRequestManager requestManager = new AllocationDataRequestManager();

        public AllocationDataRequestManager getRequestManager() {
            return requestManager;
        }
    }

    /** What this kind of app allows (by the app type and the allowed features). */
    public class Config {
        /** Account switching needs the account list first, so the login waits for it. */
        public boolean isAccountSwitchAllowed() {
            return isMultiAccount();
        }

        public boolean isSnoozeAllowed() {
            return !AppType.impact();
        }

        /** The notification center has the page of the pushes from TWS (not in the impact app). */
        public boolean allowTwsPush() {
            return !AppType.impact();
        }

        public boolean isGlobalConfig() {
            return AppType.globalTrader();
        }

        public boolean isSnapshotButtonAllowed() {
            return !authStore.isRealtimeChartsAllowed();
        }

        public boolean isDebugLoggingEnabled() {
            return isDebugEnabled();
        }

        /** The account list has no groups or models to allocate orders to. */
        public boolean simpleAllocation() {
            AllocationDataHolder holder = allocationHolder;
            return holder == null || holder.isAllocationDisabled();
        }
    }

    /**
     * Thread on which account changes and login application run in order; dispatchSynchronously
     * runs the task there and waits for it.
     */
    public static class AllocationListener extends TaskQueueThread {
        public AllocationListener() {
            super("AccountData");
        }

        public void dispatchSynchronously(Runnable task) {
            if (isCurrentThread()) {
                task.run();
                return;
            }
            final Object done = new Object();
            final boolean[] finished = new boolean[1];
            enqueue(() -> {
                try {
                    task.run();
                } finally {
                    synchronized (done) {
                        finished[0] = true;
                        done.notifyAll();
                    }
                }
            });
            synchronized (done) {
                while (!finished[0]) {
                    try {
                        done.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        @Override
        public void onUncaughtError(Thread thread, Throwable throwable) {
            CommonUtils2.logErrorWithCause("AccountData task failed: " + throwable, throwable);
        }
    }

    /** A ready frame text sent as it is (the login request). */
    public static class TextMessage implements Message {
        public final String frame;

        public TextMessage(String frame) {
            this.frame = frame;
        }

        @Override
        public String getMessage() {
            return frame;
        }

        @Override
        public boolean isWrappedRequest() {
            return true;
        }

        @Override
        public String digest(String payload) {
            return FixUtils.sha1Hex(payload);
        }

        @Override
        public String toString() {
            return "TextMessage[" + FixUtils.stripFrame(frame).replace(FixUtils.FIELD_SEPARATOR, "|") + "]";
        }
    }

    /** Streaming market data: updates go to the live records. */
    public class MarketDataFeed implements MarketDataSink {
        @Override
        public void onMessage(String message) {
            CommonUtils2.logDebug("market data: " + message);
        }

        /** 1 while logged in (quotes are parsed), 0 otherwise. */
        @Override
        public int getState() {
            return loggedIn ? 1 : 0;
        }

        @Override
        public void accept(QuoteRequest quotes) {
            liveCache.applyMarketDataUpdate(quotes);
        }
    }

    /** Snapshot replies: applied to the snapshot records. */
    public class SnapshotFeed implements MarketDataSink {
        @Override
        public void onMessage(String message) {
            CommonUtils2.logDebug("snapshot: " + message);
        }

        @Override
        public int getState() {
            return 2;
        }

        @Override
        public void accept(QuoteRequest quotes) {
            recordStore.applyMarketDataUpdate(quotes);
        }
    }

    /**
     * Events of the connection: sends the login when the transport (or the secure session) is up,
     * keeps the connection flags and passes the events on to the application listener.
     */
    public class ConnectionEvents implements DebitCardEntry, ConnectionListener, MessageCallback, ReadOnlyListener {

        @Override
        public void onConnect(long connectionId, boolean secure) {
            connected = true;
            lastMessageTime = System.currentTimeMillis();
            ConnectionListener l = appListener;
            if (l != null) {
                l.onConnected(connectionId, false);
            }
            if (!secure) {
                sendLogin();
            }
        }

        @Override
        public void onSecureConnect() {
            sendLogin();
            onSecureConnected();
        }

        public final void sendLogin() {
            app.login.LoginCallback h = sessionHandler;
            if (h != null) {
                h.sendLoginRequest();
            }
        }

        @Override
        public void onDisconnect(AccountRelatedDataListener reason, Connection c) {
            FixConnection current = connection;
            if (c != null && current != null && c != current) {
                return;
            }
            connected = false;
            stopHeartbeat();
            ConnectionStatus.set(ConnectionStatus.DISCONNECTED);
            lastErrorMessage = reason != null ? reason.getText() : null;
            ConnectionListener l = appListener;
            if (l != null) {
                l.onDisconnected(null, c);
            }
            if (reason != null && reason.isReconnectAllowed() && loggedIn && !logoutPending && c == connection) {
                reconnecting = true;
                BaseConnectLogic logic = BaseConnectLogic.getInstance();
                if (logic != null) {
                    logic.scheduleReconnect(retryDelayMs > 0 ? retryDelayMs : RECONNECT_TIMEOUT_MS / 3);
                }
            }
        }

        @Override
        public void onStatus(String status) {
            FixDispatcher d = dispatcher();
            if (d != null) {
                d.onStatusMessage(status);
            } else {
                setCurrentRequest(status, false);
            }
        }

        @Override
        public boolean isLoggingOut() {
            return logoutPending;
        }

        @Override
        public void reconnect() {
            Control.this.reconnect();
        }

        @Override
        public void onRedirect(String host) {
            Control.this.onRedirect(host);
        }

        @Override
        public boolean isConnectivityCheckEnabled() {
            ConnectionListener l = appListener;
            return l != null && l.isConnectivityCheckEnabled();
        }

        @Override
        public void onDisconnected(DisconnectCallback callback, Connection c) {
            ConnectionListener l = appListener;
            if (l != null) {
                l.onDisconnected(callback, c);
            }
        }

        @Override
        public void onSecureConnected() {
            ConnectionListener l = appListener;
            if (l != null) {
                l.onSecureConnected();
            }
        }

        @Override
        public void onConnected(long connectionTime, boolean isIbg) {
            ConnectionListener l = appListener;
            if (l != null) {
                l.onConnected(connectionTime, isIbg);
            }
        }

        @Override
        public void onServerMessage(String text) {
            ConnectionListener l = appListener;
            if (l != null) {
                l.onServerMessage(text);
            }
        }

        @Override
        public void onMobileAuth(LogEntry message) {
            sendMobileAuth(message);
        }

        /** Connecting failed: the login ends with the reason. */
        @Override
        public void onConnectError(ErrorReason reason) {
            lastErrorMessage = reason.getMessage();
            app.login.LoginCallback h = sessionHandler;
            if (h != null) {
                h.onError(reason);
            }
        }

        /** A message could not be sent (e.g. the login request): the login fails. */
        @Override
        public void onError(String message) {
            lastErrorMessage = message;
            app.login.LoginCallback h = sessionHandler;
            if (h != null) {
                h.onError(new ErrorReason(message));
            }
        }

        @Override
        public void setReadOnly(boolean readOnly, boolean notify) {
            roleFlag.setReadOnly(readOnly);
            if (notify) {
                onServerMessage(readOnly ? "read-only access" : "read-write access");
            }
        }
    }
}
