package atws.shared.app;

import atws.activity.base.BaseActivity;
import atws.app.TwsApp;

import control.DisconnectParams;
import control.ErrorReason;

import utils.PrefixedLogger2;

/**
 * Ends the session: the server is told, the connection closed and the login state reset; the
 * reason is shown on the login screen unless it is silent, and the login screen opens on request.
 * The logout state names what led to the logout (user, timer, sign-up, ...).
 */
public class LogoutManager {
    private static final PrefixedLogger2 LOG = new PrefixedLogger2("LogoutManager: ");

    /** A logout that the user asked for: back to the login screen without a message. */
    public static void logout(Enum<?> logoutState) {
        logout(logoutState, true, ErrorReason.SILENT);
    }

    /** A logout that something else continues from (e.g. a relogin): no login screen, no message. */
    public static void logoutWithReason(Enum<?> logoutState) {
        logout(logoutState, false, ErrorReason.SILENT);
    }

    public static void logout(Enum<?> logoutState, boolean showLoginScreen, ErrorReason reason) {
        LOG.info("logout state=" + logoutState + " showLoginScreen=" + showLoginScreen + " reason=" + reason, true);
        BaseClient client = BaseClient.getInstance();
        if (client != null) {
            client.logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true).setReportTelemetry(true));
            if (reason != null && reason.getCode() != ErrorReason.SILENT.getCode()) {
                client.getLoginSubscription().showErrorMessage(reason.getMessage());
            }
        }
        if (showLoginScreen) {
            AutoLogoutMgr.launchLoginScreen(TwsApp.getInstance());
        } else if (AutoLogoutMgr.isOtherLogout()) {
            // logged out in the background: the screen the user comes back to is not shown, it
            // gives way to the login screen (UiUtil.finishActivityForced)
            BaseActivity.allowedToShowFlag = false;
        }
    }
}
