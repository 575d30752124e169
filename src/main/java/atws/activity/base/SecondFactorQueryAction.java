/*
 * Second step of the second-factor reset: a picker lists the token types, and the chosen one is
 * posted, with the user name from the previous step, to a SecondFactorResetTask.
 */
package atws.activity.base;

import android.content.Context;
import android.widget.Toast;

import atws.shared.app.WorkerSubsystem;

public class SecondFactorQueryAction
        extends DebugMenuActions.ItemPickerDialog
{
    public final SecondFactorUserAction userAction;
    public final String user;

    public SecondFactorQueryAction(SecondFactorUserAction clickListener, Context inputText, String dialogTitle, String[] items,
            String filterTabName)
    {
        // ItemPickerDialog is an inner class of DebugMenuActions, so its constructor needs an
        // enclosing instance, which this qualified super call supplies.
        clickListener.menuItem.outer.super(inputText, dialogTitle, items);
        userAction = clickListener;
        user = filterTabName;
    }

    @Override
    public void onItemPicked(String s)
    {
        Toast.makeText(userAction.activity, "queried...", Toast.LENGTH_SHORT).show();
        final WorkerSubsystem worker = WorkerSubsystem.getInstance();
        worker.post(new SecondFactorResetTask(
                SecondFactorQueryAction.this, s));
    }
}
