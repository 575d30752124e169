/*
 * Second step of the debug password reset: the confirmed user name goes to a PasswordResetTask
 * posted on the WorkerSubsystem, so the SsoTokenClient call does not run inside the dialog
 * callback.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;

import atws.shared.app.WorkerSubsystem;

public class PasswordResetAction extends DebugMenuActions.InputDialog
{
    /**
     * Gives the task a route to the debug menu through menuItem.outer.
     */
    public final PasswordResetMenuItem menuItem;
    public final Activity activity;

    public PasswordResetAction(PasswordResetMenuItem clickListener, Context inputText, String dialogTitle, Activity activity)
    {
        super(inputText, dialogTitle);
        menuItem = clickListener;
        this.activity = activity;
    }

    @Override
    public void onInputConfirmed(String input)
    {
        final WorkerSubsystem worker = WorkerSubsystem.getInstance();
        worker.post(new PasswordResetTask(PasswordResetAction.this, input));
    }
}
