package atws.shared.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.LogEntry;
import app.sso.SsoAuthenticator;
import app.tst.access.AuthCode;

import atws.activity.lorvavia.directdebit.LorvaViaDdActivity;
import atws.app.TwsApp;

import control.LoginErrorCode;
import control.OcraKeyStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ssoserver.SsoAction;

import utils.CommonUtils2;

/**
 * The parameters the app was opened with (a link, a notification): they select a startup mode,
 * which decides whether login comes first and where the app goes once it may, or they carry an
 * auth code for the REST login. The parameters stay until the mode has been carried out or reset.
 */
public class AppStartupParamsMgr {

    /** Whether a startup mode needs a login before it can be carried out. */
    public enum LoginMode {
        LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED_DROP_TO_WELCOME
    }

    /** What the app was opened for. */
    public enum StartupMode {
        /** A link to the direct debit request of an account: after login the request opens. */
        DIRECT_DEBIT(LoginMode.LOGIN_REQUIRED, true, true, true, false, OcraKeyStore.DEFAULT, false),
        /** The link of the sign-up e-mail: the application continues in the web page. */
        EMAIL_VERIFICATION(LoginMode.NO_LOGIN_REQUIRED, false, true, false, false, OcraKeyStore.LOGIN, true),
        /** A promotion notification: the promotion shows on the first screen. */
        PROMOTION_NOTIFICATION(LoginMode.NO_LOGIN_REQUIRED, false, false, false, true, OcraKeyStore.DEFAULT, false),
        /** An SSO page that was asked for while logged out: it opens after login. */
        OTHER_SSO_ACTION(LoginMode.LOGIN_REQUIRED, false, false, false, false, OcraKeyStore.DEFAULT, false);

        private final LoginMode m_loginMode;
        private final boolean m_rwModeRequired;
        private final boolean m_liveModeRequired;
        private final boolean m_logoutOnDuplicateRun;
        private final boolean m_inAppNotification;
        private final OcraKeyStore m_logoutState;
        private final boolean m_webAppMode;
        private volatile SsoAction m_ssoAction;

        StartupMode(LoginMode loginMode, boolean rwModeRequired, boolean liveModeRequired, boolean logoutOnDuplicateRun,
                    boolean inAppNotification, OcraKeyStore logoutState, boolean webAppMode) {
            m_loginMode = loginMode;
            m_rwModeRequired = rwModeRequired;
            m_liveModeRequired = liveModeRequired;
            m_logoutOnDuplicateRun = logoutOnDuplicateRun;
            m_inAppNotification = inAppNotification;
            m_logoutState = logoutState;
            m_webAppMode = webAppMode;
        }

        public LoginMode loginMode() {
            return m_loginMode;
        }

        public boolean rwModeRequire() {
            return m_rwModeRequired;
        }

        public boolean liveModeRequire() {
            return m_liveModeRequired;
        }

        public boolean logoutOnDuplicateRun() {
            return m_logoutOnDuplicateRun;
        }

        /** The mode is carried out by the first screen itself, as an in-app notification. */
        public boolean handlesInAppNotification() {
            return m_inAppNotification;
        }

        /** How the session ends when the mode sends the user back to login. */
        public OcraKeyStore logoutState() {
            return m_logoutState;
        }

        /** The mode lives in the common web page and ends when that page closes. */
        public boolean resetOnCommonWebappContainerClose() {
            return m_webAppMode;
        }

        public void setSsoAction(SsoAction ssoAction) {
            m_ssoAction = ssoAction;
        }

        /** Modes that need a live read-write login change the login screen. */
        public boolean customizeLoginScreen() {
            return m_liveModeRequired;
        }

        /** A live login is needed, so the paper/live chooser is not offered. */
        public boolean loginModeChooserEnabled() {
            return !m_liveModeRequired;
        }

        public String loginHint() {
            return getInstance().getParam("login_hint");
        }

        public String loginHint2() {
            return getInstance().getParam("login_hint2");
        }

        public boolean showLoginLabel() {
            return loginHint() == null;
        }

        public boolean showLoginDescription() {
            return loginHint() == null && loginHint2() == null;
        }

        /** An unconfirmed e-mail is a problem of the user name, other failures of the password. */
        public boolean userNameRelatedError(LogEntry serverReason) {
            return serverReason != null && serverReason.getCode() == LoginErrorCode.unconfirmedEmail.getCode();
        }

        public String loginErrorMsg(LogEntry serverReason) {
            return serverReason != null ? serverReason.getMessage() : "";
        }

        /**
         * A screen that shows in-app notifications runs the given action for this mode; everything
         * else goes on as proceedInMode(activity).
         */
        public void proceedInMode(Activity activity, Runnable inAppAction) {
            if (m_inAppNotification && inAppAction != null) {
                clearStartupMode();
                inAppAction.run();
            } else {
                proceedInMode(activity);
            }
        }

        /** Carries out the mode from the given screen. */
        public void proceedInMode(Activity activity) {
            CommonUtils2.logWithFlag("StartupMode." + name() + ".proceedInMode(" + activity.getClass().getSimpleName() + ")", true);
            switch (this) {
                case DIRECT_DEBIT:
                    // Transaction type 1: the screen opens the account of the startup data and then
                    // resets the startup parameters.
                    if (!(activity instanceof LorvaViaDdActivity)) {
                        LorvaViaDdActivity.start(activity, 1, false);
                    }
                    break;
                case EMAIL_VERIFICATION:
                    SsoAuthenticator.openSsoByType(activity, m_ssoAction != null ? m_ssoAction : SsoAction.EMAIL_VERIFICATION);
                    break;
                case PROMOTION_NOTIFICATION:
                    // kept for the screen of in-app notifications (the welcome screen), whose action shows it
                    break;
                case OTHER_SSO_ACTION:
                    SsoAction action = m_ssoAction;
                    reset();
                    if (action != null) {
                        SsoAuthenticator.openSsoByType(activity, action);
                    }
                    break;
            }
        }
    }

    private static final String STARTUP_MODE_EXTRA = "atws.startup-mode.name";
    private static final AppStartupParamsMgr s_instance = new AppStartupParamsMgr();

    private Map<String, String> m_params = Collections.emptyMap();
    private StartupMode m_startupMode;
    private AuthCode m_dhAuthCode;
    private boolean m_processed;

    public static AppStartupParamsMgr getInstance() {
        return s_instance;
    }

    public static StartupMode getStartupMode() {
        return s_instance.m_startupMode;
    }

    public static boolean isStartupMode(StartupMode mode) {
        return mode != null && mode == getStartupMode();
    }

    /** The manager while it holds something to carry out, else null. */
    public static AppStartupParamsMgr getStartupParams() {
        return hasStartupParams() ? s_instance : null;
    }

    public static boolean hasStartupParams() {
        return s_instance.isActive();
    }

    /** True when the last link produced a startup mode or a login code. */
    public static boolean isStartupParamsProcessed() {
        return s_instance.m_processed;
    }

    public static boolean isDhRestAuth() {
        return s_instance.m_dhAuthCode != null;
    }

    public static void clearDhAuth() {
        s_instance.m_dhAuthCode = null;
    }

    /** Ends the current mode and tells the open screens. */
    public static void clearStartupMode() {
        StartupMode mode = s_instance.m_startupMode;
        s_instance.m_startupMode = null;
        if (mode != null) {
            Intent intent = new Intent("atws.startup-mode.removed");
            intent.putExtra(STARTUP_MODE_EXTRA, mode.name());
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(intent);
        }
    }

    /** Forgets everything the app was opened with. */
    public static void reset() {
        clearStartupMode();
        synchronized (s_instance) {
            s_instance.m_params = Collections.emptyMap();
            s_instance.m_dhAuthCode = null;
            s_instance.m_processed = false;
        }
    }

    public static StartupMode extractStartupMode(Intent intent) {
        String name = intent != null ? intent.getStringExtra(STARTUP_MODE_EXTRA) : null;
        if (name != null) {
            for (StartupMode mode : StartupMode.values()) {
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
        }
        return null;
    }

    /**
     * The push type becomes a path inside the promotion page, so only a plain relative path is
     * allowed: no scheme, host, parent step or query.
     */
    public static boolean isPushTypeAllowed(String pushType) {
        return pushType != null
                && pushType.matches("[A-Za-z0-9_\\-/.]+")
                && !pushType.contains("..")
                && !pushType.startsWith("/");
    }

    /** Reads the link the launcher was opened with. */
    public void processIntentParams(Uri data, Map<String, String> params) {
        setStartupParams(data, params);
    }

    /** Takes new parameters and derives the startup mode and login code from them. */
    public synchronized void setStartupParams(Uri data, Map<String, String> params) {
        m_params = params != null ? new HashMap<>(params) : Collections.emptyMap();
        StartupMode mode = null;
        String path = data != null ? data.getPath() : null;
        m_dhAuthCode = null;
        if (m_params.containsKey("tk")) {
            String token = m_params.get("tk");
            m_dhAuthCode = token != null && !token.isEmpty() ? new AuthCode(token) : null;
        } else if (m_params.containsKey("otherSSOAction")) {
            mode = StartupMode.OTHER_SSO_ACTION;
        } else if (m_params.containsKey("push_type")) {
            if (isPushTypeAllowed(m_params.get("push_type"))) {
                mode = StartupMode.PROMOTION_NOTIFICATION;
            }
        } else if (path != null && path.contains("/lorvavia/dd/")) {
            mode = StartupMode.DIRECT_DEBIT;
        } else if (m_params.containsKey("action") && data != null) {
            SsoAction action = SsoAction.fromUrl(data.toString(), null);
            if (action != null) {
                mode = SsoAction.EMAIL_VERIFICATION.equals(action) ? StartupMode.EMAIL_VERIFICATION : StartupMode.OTHER_SSO_ACTION;
                mode.setSsoAction(action);
            }
        }
        m_startupMode = mode;
        m_processed = mode != null || m_dhAuthCode != null;
        CommonUtils2.logWithFlag("AppStartupParamsMgr: params=" + m_params.keySet() + " startupMode=" + mode + " dhAuth=" + (m_dhAuthCode != null), true);
    }

    /** True while a startup mode or a login code waits to be carried out. */
    public boolean isActive() {
        return m_startupMode != null || m_dhAuthCode != null;
    }

    public Map<String, String> appOpenParams() {
        return Collections.unmodifiableMap(m_params);
    }

    /** The parameters that describe the request the app was opened for. */
    public Map<String, String> getStartupData() {
        return m_params;
    }

    public AuthCode getDhAuthCode() {
        return m_dhAuthCode;
    }

    /** Modes that need a live login of a known user don't offer a password reset. */
    public boolean hideResetPassword() {
        StartupMode mode = m_startupMode;
        return mode != null && mode.liveModeRequire();
    }

    private String getParam(String key) {
        return m_params.get(key);
    }
}
