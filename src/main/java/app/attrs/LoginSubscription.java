package app.attrs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.auth.AuthToken;
import app.logging.LogEntry;
import app.login.UserCredentials;
import app.nav.ActivityDialogs;
import app.nav.AppFacade;
import app.tst.access.TokenLoadCallback;

import atws.activity.login.AuthActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.lorvavia.landing.LorvaViaLandingActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.login.HsbcLoginActivity;
import atws.impact.login.ImpactLoginActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.AppActivityHost;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerSubsystem;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.UserPersistentStorage;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.PasskeyProcessor;
import com.connection.auth2.TokenSelectProcessor;
import com.connection.auth2.TokenSource;
import com.connection.connect.ConnectionListener;
import com.raltara.service.PushService;

import control.AppType;
import control.Control;
import control.ControlSessionHandler;

import login.AuthController;
import login.LoginResponse;

import permissions.PermissionChecker;

import session.Session;

/**
 * The app side of the login: it starts the login with the credentials from the login screen,
 * follows its progress, opens the second-factor screens when the server asks for them, keeps the
 * error to show on the login screen and, once the login data are applied, runs the post-login work
 * and opens the main screen.
 */
public class LoginSubscription extends StateBoundSubscription implements AuthController, AppActivityHost {

    public static final BaseSubscription.SubscriptionKey KEY = new BaseSubscription.SubscriptionKey("LoginSubscription");

    /** Progress of the running login in percent, for the screens that show it. */
    public static final LoginProgress progressIndicator = new LoginProgress();

    private final AppActivityHost.TaskRunner m_taskRunner = new AppActivityHost.TaskRunner();
    private final LoginHelper m_loginHelper = new LoginHelper();

    private volatile UserCredentials m_credentials;
    private volatile AuthProcessor m_pendingAuth;
    private volatile String m_pendingError;
    private volatile boolean m_loginCancelled;
    private volatile boolean m_loginInProgress;
    private volatile boolean m_loggedIn;
    private volatile boolean m_screenOn = true;
    private volatile int m_progress;

    public LoginSubscription() {
        super(KEY);
    }

    // ===== login screens =====

    /** The login screen of the flavour. */
    public static Class getLoginActivityClass() {
        if (AppType.hsbc()) {
            return HsbcLoginActivity.class;
        }
        return AppType.impact() ? ImpactLoginActivity.class : FullAccessLoginActivity.class;
    }

    // ===== steps of PostLoginTask =====

    public static boolean isLoginCancelled(LoginSubscription subscription) {
        return subscription.m_loginCancelled;
    }

    public static LoginHelper getLoginHelper(LoginSubscription subscription) {
        return subscription.m_loginHelper;
    }

    public static ConfigStorage getConfigStorage() {
        return ConfigStorage.instance;
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    public static int getProgressState(LoginSubscription subscription) {
        return subscription.m_progress;
    }

    /** The server features are known: the post-login screens may start. */
    public static void onLoginStep1(LoginSubscription subscription) {
        subscription.getLog().info(".onLoginStep1 features loaded", true);
        progressIndicator.setState(100);
    }

    /** The accounts of the login go to the screens that follow the selected account. */
    public static void initAccounts(LoginSubscription subscription) {
        Control control = getControl();
        control.notifyAccountListeners(control.getCurrentAccount());
    }

    /** The user's watchlists come from the user's own storage. */
    public static void initQuotes(LoginSubscription subscription) {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            subscription.getLog().info(".initQuotes " + storage.getQuotes().size() + " stored quotes", true);
        }
    }

    /** Subscriptions from before the login are resubscribed with the new session. */
    public static void initHistory(LoginSubscription subscription) {
        SubscriptionMgr.checkAndRefreshSessions();
    }

    /** The login is complete: the router (NavMenuBlankActivity) opens the first screen. */
    public static void notifyLoginComplete(LoginSubscription subscription) {
        subscription.m_loginInProgress = false;
        subscription.m_loggedIn = true;
        subscription.getLog().info(".notifyLoginComplete", true);
        // the user's access rights (PermissionChecker) are asked for and kept
        PermissionChecker.requestRights(TwsApp.getInstance());
        BaseTwsPlatform.post(subscription::openMainScreen);
    }

    /** The last step, once the chart time zone may be used: the login counts as done. */
    public static void finishLogin(LoginSubscription subscription) {
        subscription.m_pendingAuth = null;
        subscription.m_pendingError = null;
    }

    // ===== state for the screens =====

    public boolean isLoggedIn() {
        return m_loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        m_loggedIn = loggedIn;
    }

    public void setScreenOn(boolean screenOn) {
        m_screenOn = screenOn;
    }

    /** The listener of the connection events (null while the screen is off). */
    public void setConnectionListener(ConnectionListener listener) {
        Control.getInstance().setConnectionListener(listener);
    }

    /** Clears what a previous login left behind. */
    public void resetStates() {
        m_pendingAuth = null;
        m_pendingError = null;
        m_loginCancelled = false;
        m_loginInProgress = false;
        m_loggedIn = false;
        m_progress = 0;
        progressIndicator.setState(0);
        m_taskRunner.clear();
    }

    /**
     * An error for the login screen: shown now while the screen is on, else when the login
     * screen is next resumed.
     */
    public void showErrorMessage(String message) {
        m_pendingError = message;
        if (m_screenOn) {
            postToUi(this::showPendingError);
        }
    }

    /** Forgets the error that waits for the login screen. */
    public void clearPendingError() {
        m_pendingError = null;
    }

    /** Shows the stored error on the current screen, once. */
    public void showPendingError() {
        final String error = m_pendingError;
        final Activity activity = getActivity();
        if (error != null && !error.isEmpty() && activity != null) {
            m_pendingError = null;
            android.widget.Toast.makeText(activity, error, android.widget.Toast.LENGTH_LONG).show();
            if (ActivityDialogs.getCurrentActivity() instanceof AuthActivity) {
                ((AuthActivity) ActivityDialogs.getCurrentActivity()).onCodeRefused();
            }
        }
    }

    // ===== the login =====

    /** Logs in with the credentials from the login screen (or restored from stored tokens). */
    public void onLoginAuthRequired(UserCredentials credentials) {
        if (UserCredentials.isNullCredentials(credentials)) {
            getLog().warn(".onLoginAuthRequired without credentials");
            return;
        }
        resetStates();
        m_credentials = credentials;
        m_loginInProgress = true;
        Client client = Client.getInstance2();
        client.setSession(new Session(credentials));
        WorkerSubsystem.postTask(() -> {
            Control control = Control.getInstance();
            if (!control.login(credentials, new ControlSessionHandler(control, credentials))) {
                m_loginInProgress = false;
                showErrorMessage(Control.getInstance().getLastErrorMessage());
            }
        });
    }

    /**
     * A trusted-device token (TST) kept from an earlier login starts the login with it, unless a
     * session or a login runs: the fingerprint or the device PIN opens it when the server asks.
     */
    public void startTokenLogin(boolean paper) {
        LoadedTokenData tst = Client.getInstance2().getTstAccessController().loadTokens();
        if (tst != null && !m_loggedIn && !m_loginInProgress) {
            LoadedTokenDataList tokens = new LoadedTokenDataList();
            tokens.addToken(tst);
            getLog().info(".startTokenLogin with the trusted-device token", true);
            onLoginAuthRequired(new UserCredentials(tst.getDecryptedId(), "", tokens, paper));
        }
    }

    /** The region changed on the login screen: a login that waits is started again. */
    public void startLoginCheck() {
        UserCredentials credentials = m_credentials;
        if (credentials != null && !m_loggedIn && !m_loginInProgress) {
            onLoginAuthRequired(credentials);
        }
    }

    /** The user left the second-factor landing: the login ends. */
    public void cancelLogin() {
        m_loginCancelled = true;
        m_loginInProgress = false;
        m_pendingAuth = null;
        Control.getInstance().disconnect();
    }

    public boolean isLoginPending() {
        return m_loginInProgress;
    }

    /** The second factor the server waits for, or null. */
    public AuthProcessor getAuthState() {
        return m_pendingAuth;
    }

    /** The landing screen shows again: the progress of the login stops showing. */
    public void onLandingResumed() {
        progressIndicator.setState(m_progress);
        AuthProcessor pending = m_pendingAuth;
        if (pending instanceof TokenSelectProcessor) {
            onSessionStart((TokenSelectProcessor) pending);
        }
    }

    /**
     * The user chose read-only access on the landing screen: the login goes on without a second
     * factor (B2FRO). The pending token selection derives the read-only token from the session
     * token and tells the server, which goes on with the session read-only.
     */
    public void startReadOnly() {
        AuthProcessor selection = m_pendingAuth;
        m_pendingAuth = null;
        if (selection != null) {
            Client.getInstance2().getTokenFactory().scheduleB2froSave(selection);
        }
    }

    /** The user chose the second factor on the landing screen: the code screen takes its code. */
    public void startTwoFactor() {
        openScreen(AuthActivity.class);
    }

    // ===== AppActivityHost =====

    /** The activity bound to the login, else the one on top. */
    @Override
    public Activity getActivity() {
        Activity activity = super.getActivity();
        return activity != null ? activity : ActivityDialogs.getCurrentActivity();
    }

    @Override
    public AppActivityHost.TaskRunner getTaskRunner() {
        return m_taskRunner;
    }

    @Override
    public UserCredentials getNavigator() {
        return m_credentials;
    }

    // ===== AuthController =====

    /** The server offers several second factors: the user picks one, which the login goes on with. */
    @Override
    public void onSessionStart(TokenSelectProcessor tokenSelection) {
        m_pendingAuth = tokenSelection;
        final java.util.List<AuthToken> factors = new java.util.ArrayList<>(tokenSelection.getItems());
        final String[] names = new String[factors.size()];
        for (int i = 0; i < names.length; i++) {
            String name = factors.get(i).getDisplayName();
            names[i] = name != null && !name.isEmpty() ? name : factors.get(i).toTokenString();
        }
        BaseTwsPlatform.post(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                // no screen to show the choice on: the landing shows it once it resumes
                openScreen(LorvaViaLandingActivity.class);
                return;
            }
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE)
                .setItems(names, (dialog, which) -> WorkerSubsystem.postTask(() -> tokenSelection.selectToken(factors.get(which))))
                .setOnCancelListener(dialog -> cancelLogin())
                .show();
        });
    }

    /**
     * The server waits for the code of a second factor: a code it sent (the factor chosen: SMS,
     * voice, e-mail) is typed on the code screen, which stays for a new code; for another the
     * landing offers it, or read-only access without it.
     */
    @Override
    public void onAuthMessage(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo) {
        getLog().info(".onAuthMessage " + tokenInfo, true);
        m_pendingAuth = processor;
        if (!(ActivityDialogs.getCurrentActivity() instanceof AuthActivity)) {
            openScreen(tokenInfo.isOtp() ? AuthActivity.class : LorvaViaLandingActivity.class);
        }
    }

    @Override
    public void onStatus(int status) {
        m_progress = status;
        progressIndicator.setState(status);
    }

    @Override
    public boolean canReconnect() {
        return (m_loggedIn || m_loginInProgress) && !m_loginCancelled;
    }

    @Override
    public void onPrimaryAccountChanged(AuthenticationHandler2.AuthConfig config) {
        getLog().info(".onPrimaryAccountChanged", true);
        initAccounts(this);
    }

    /**
     * The chosen factor's challenge: the challenge screen answers it for the challenge's user, or,
     * with more than one factor offered, changes the device (the choice again).
     */
    @Override
    public void onAuthResponse(PlatinumProcessor response) {
        m_pendingAuth = response;
        BaseTwsPlatform.post(() -> {
            Activity activity = getActivity();
            Intent intent = new Intent(activity != null ? activity : TwsApp.getInstance(), LorvaViaChallengeActivity.class)
                    .putExtra("atws.auth.challenge", response.getPlatinumToken())
                    .putExtra("atws.auth.verifier", response.getPlatinumUser())
                    .putExtra("atws.auth.multiplesecondfactor", response.getItems().size() > 1);
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            (activity != null ? activity : TwsApp.getInstance()).startActivity(intent);
        });
    }

    @Override
    public LoadedTokenDataList readTokens(LoadedTokenDataList.ReadTokensMode mode) {
        LoadedTokenDataList list = new LoadedTokenDataList();
        BaseClient client = Client.getInstance2();
        addToken(list, client.getSsoTokens().loadTokensMode(mode));
        addToken(list, client.getTstAccessController().loadTokensMode(mode));
        return list;
    }

    private static void addToken(LoadedTokenDataList list, LoadedTokenData token) {
        if (token != null) {
            list.addToken(token);
        }
    }

    @Override
    public void onAuthError(String error, MobileAuthParams params) {
        m_loginInProgress = false;
        showErrorMessage(error);
    }

    /** The login data were applied: the user's storage opens and the post-login work starts. */
    @Override
    public void onAccountUpdate(LoginResponse login, MobileAuthParams params) {
        getLog().info(".onAccountUpdate user=" + login.getUsername(), true);
        UserPersistentStorage.init(login.getUsername(), TwsApp.getInstance());
        ConfigStorage.instance.setUname(login.getUsername());
        // the session token of the login's exchange is stored; the push session logs on with it
        Client.getInstance2().getSsoTokens().saveTokenIfLoggedIn(false);
        // the trusted-device token (TST) for the next start's login by fingerprint or PIN
        Client.getInstance2().getTstAccessController().onLogin(params);
        PushService push = AppFacade.getPlatformAccess().getPushService();
        if (push != null) {
            push.connect();
        }
        m_taskRunner.add(new PostLoginTask(this));
    }

    @Override
    public void onProfileUpdate(BingoProcessor profile) {
        getLog().info(".onProfileUpdate " + profile, true);
    }

    @Override
    public void onAuthFailure() {
        m_loginInProgress = false;
        m_pendingAuth = null;
    }

    @Override
    public void onRedirect(String host) {
        getLog().info(".onRedirect " + host, true);
        Control.getInstance().onRedirect(host);
    }

    @Override
    public void onCompetitionCheck(String info) {
        showErrorMessage(info);
    }

    @Override
    public void onAuthEvent(PasskeyProcessor event) {
        getLog().info(".onAuthEvent " + event, true);
    }

    @Override
    public void onError(LogEntry error, MobileAuthParams params) {
        m_loginInProgress = false;
        showErrorMessage(error != null ? error.getMessage() : null);
    }

    @Override
    public void onConnected() {
        getLog().info(".onConnected", true);
        Client.getInstance2().onConnected();
    }

    /**
     * The server asks for the stored tokens: a stored trusted-device token (TST) is opened by the
     * fingerprint or the device PIN first (TstAccessController), the others go as they are.
     */
    @Override
    public void onTokenUpdate(TokenSource update) {
        getLog().info(".onTokenUpdate " + update, true);
        Client.getInstance2().getSsoTokens().clearCachedToken();
        LoadedTokenDataList stored = readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
        Activity activity = getActivity();
        if (stored.hasTstToken() && activity instanceof FragmentActivity) {
            Client.getInstance2().getTstAccessController().startBiometricAuthentication(new TokenLoadCallback(stored, (FragmentActivity) activity) {
                @Override
                public void loadTokens(LoadedTokenDataList list) {
                    update.loadTokens(list);
                }

                @Override
                public void deliverResult(UserCredentials credentials) {
                }
            });
        } else {
            update.loadTokens(stored);
        }
    }

    @Override
    public void setKonLifetime(long lifetime) {
        getLog().info(".setKonLifetime " + lifetime + " ms", true);
    }

    @Override
    public void onLoginResponse(AuthProcessor report) {
        m_pendingAuth = null;
    }

    /** The login waits for the account list: it is asked for now on the worker. */
    @Override
    public void onAuthRequest(Runnable request) {
        m_taskRunner.add(request);
    }

    @Override
    public void showLogin() {
        m_loggedIn = false;
        openScreen(getLoginActivityClass());
    }

    @Override
    public void submitPasscode(String passcode) {
        AuthProcessor processor = m_pendingAuth;
        if (processor != null) {
            processor.handleMessage(passcode);
        } else {
            getLog().warn(".submitPasscode without a pending second factor");
        }
    }

    // =====

    private void openMainScreen() {
        Context context = getActivity() != null ? getActivity() : TwsApp.getInstance();
        Intent intent = new Intent(context, NavMenuBlankActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        Activity activity = getActivity();
        if (activity != null) {
            Client.getInstance2().runPendingAfterLogin(activity);
            if (activity.getClass() == getLoginActivityClass()) {
                activity.finish();
            }
        }
    }

    private void openScreen(final Class screen) {
        BaseTwsPlatform.post(() -> {
            Activity activity = getActivity();
            Context context = activity != null ? activity : TwsApp.getInstance();
            Intent intent = new Intent(context, screen);
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        });
    }

    /** The connection side of the login, as the post-login steps see it. */
    public static class LoginHelper {
        private final PortfolioRefresh m_portfolioProvider = new PortfolioRefresh();

        public boolean isConnected() {
            return Control.getInstance().isConnected();
        }

        /** The progress of the finished login is cleared. */
        public void reset() {
            progressIndicator.setState(0);
        }

        public PortfolioRefresh getPortfolioProvider() {
            return m_portfolioProvider;
        }
    }

    /** Drops the portfolio of the previous session, so that it loads again for this one. */
    public static class PortfolioRefresh {
        public void refresh() {
            SubscriptionMgr.resetPortfolio();
        }
    }

    /** Login progress in percent. */
    public static class LoginProgress {
        private volatile int m_state;

        public void setState(int state) {
            m_state = state;
        }

        public int getState() {
            return m_state;
        }
    }
}
