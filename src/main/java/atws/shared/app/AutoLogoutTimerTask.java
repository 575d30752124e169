/*
 * Fires when the auto-logout timer expires. If the connection was dropped and either read-only
 * downgrade or TST is allowed, it resets authentication and asks the client for tokens, passing
 * the result to AutoLogoutTokenCallback. Otherwise it logs out with a timeout reason.
 */
package atws.shared.app;

import com.connection.auth2.AuthenticationHandler;
import control.ErrorReason;
import control.LogoutReason;
import session.Session;

public class AutoLogoutTimerTask implements Runnable {

    public final AutoLogoutMgr autoLogoutMgr;
    public final BaseClient client;

    public AutoLogoutTimerTask(AutoLogoutMgr mgr, BaseClient cli) {
        autoLogoutMgr = mgr;
        client = cli;
    }

    public final void logoutByTimer(boolean showLoginScreen) {
        AutoLogoutMgr.getLog().info("By timer", true);
        // State becomes OTHER_LOGOUT before the logout call, so isOtherLogout is already true
        // while the logout runs.
        AutoLogoutMgr.updateState(AutoLogoutMgr.STATE.OTHER_LOGOUT);
        LogoutManager.logout(LogoutReason.AUTO_LOGOUT, showLoginScreen, ErrorReason.TIMEOUT);
    }

    public static void triggerLogout(AutoLogoutTimerTask inst, boolean showLoginScreen) {
        inst.logoutByTimer(showLoginScreen);
    }

    @Override
    public void run() {
        AutoLogoutMgr.getLog().info(
                "State: " + AutoLogoutMgr.getState().name() + " (" + AutoLogoutMgr.getState().ordinal() + ") allowRoDowngrade: " + AutoLogoutMgr.canAllowRoDowngrade(client) + " allowTstOnAutoLogout: " +
                        AutoLogoutMgr.canAllowTstOnLogout(client), true);
        if (AutoLogoutMgr.getState() == AutoLogoutMgr.STATE.DROP_CONNECTION && (AutoLogoutMgr.canAllowRoDowngrade(client) || AutoLogoutMgr.canAllowTstOnLogout(client))) {
            // WAITING_FOR_TOKEN_CONFIRMATION makes dropConnection return early until the token
            // request is resolved.
            AutoLogoutMgr.updateState(AutoLogoutMgr.STATE.WAITING_FOR_TOKEN_CONFIRMATION);
            AutoLogoutMgr.getLog().info("Allowed to use RO(PST) or TST", true);

            AuthenticationHandler.resetAuthentication();
            final Session session = client.getSession();
            client.getTokenAuthenticator().requestTokens(new AutoLogoutTokenCallback(AutoLogoutTimerTask.this, session));

        } else {
            // A plain timer logout passes false, so no login screen is requested here.
            logoutByTimer(false);
        }
    }
}
