package atws.activity.base;

import android.app.Activity;
import android.content.Context;

import atws.shared.app.WorkerSubsystem;

public class PasswordResetAction extends DebugMenuActions.InputDialog
{
    public final PasswordResetMenuItem menuItem;
    public final Activity activity;

    public PasswordResetAction(PasswordResetMenuItem clickListener, Context inputText, String dialogTitle, Activity activity)
    {
        menuItem = clickListener;
        this.activity = activity;
        super(inputText, dialogTitle);
    }

    @Override
    public void onInputConfirmed(String input)
    {
        final WorkerSubsystem worker = WorkerSubsystem.getInstance();
        worker.post(new PasswordResetTask(PasswordResetAction.this, input));
    }
}
