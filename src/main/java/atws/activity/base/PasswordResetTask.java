/*
 * Worker-side step of the password reset: it calls SsoTokenClient.setPassword for the user and
 * shows the result in a PasswordResultDialog on the UI thread.
 */
package atws.activity.base;

import atws.shared.app.BaseTwsPlatform;

import app.lorvavia2.SsoTokenClient;

import utils.CommonUtils2;

public class PasswordResetTask implements Runnable
{
    private final String user;
    public final PasswordResetAction action;

    public PasswordResetTask(PasswordResetAction clickListener, String user)
    {
        action = clickListener;
        this.user = user;
    }

    @Override
    public void run()
    {
        try
        {
            final String result = SsoTokenClient.setPassword(user);
            CommonUtils2.logError("resetPwd result = " + result);
            // The dialog is posted through runOnUiThread because this task runs on the worker.
            BaseTwsPlatform.runOnUiThread(new PasswordResultDialog(PasswordResetTask.this, result));
        } catch (Exception e)
        {
            // Any exception lands here, including one raised while logging or posting above, and
            // is shown through DebugMenuActions.showMessage.
            final String message = "resetPwd error: " + e;
            CommonUtils2.logErrorWithCause(message, e);
            DebugMenuActions.showMessage(action.menuItem.outer, action.activity, message, 1);
        }
    }
}
