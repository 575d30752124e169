/*
 * Receives the tokens requested by AutoLogoutTimerTask. An empty list, or tokens the client
 * rejects, log the user out to the login screen; accepted tokens set the restart flag and restore
 * the connection through resetAndRestore.
 */
package atws.shared.app;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenSource;
import com.connection.connect.ConnectionHandle;
import session.Session;

public class AutoLogoutTokenCallback implements TokenSource {
    public final AutoLogoutTimerTask timerTask;
    public final Session session;

    public AutoLogoutTokenCallback(
            AutoLogoutTimerTask task,
            Session session) {
        timerTask = task;
        this.session = session;
    }

    @Override
    public ConnectionHandle getConnection() {
        // A null session yields no connection handle.
        return session != null ? session.getConnection() : null;
    }

    @Override
    public boolean loadTokens(LoadedTokenDataList reloadedTokens) {
        // False on both failure paths; true only after applyTokens succeeds.
        boolean success = true;
        if (reloadedTokens.isEmpty()) {
            AutoLogoutMgr.getLog().info("User failed to provide token auth! Log out! Move to Login Screen", true);
            success = false;
            // log out and move to the login screen
            AutoLogoutTimerTask.triggerLogout(timerTask, true);
        } else {
            AutoLogoutMgr.getLog().info("Switching to token auth " + reloadedTokens, true);

            if (!timerTask.client.applyTokens(reloadedTokens)) {
                success = false;
                AutoLogoutTimerTask.triggerLogout(timerTask, true);
            } else {
                // The restart flag is set before the restore is requested.
                AutoLogoutMgr.getRestartFlag().set(true);
                AutoLogoutMgr.invokeResetAndRestore(timerTask.autoLogoutMgr);
            }
        }
        return success;
    }
}
