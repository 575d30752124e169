/*
 * Collects the password after the user name; confirming it posts a StartRecoveryTask to the worker
 * thread with the user name held here and the entered password.
 */
package atws.activity.base;

import android.content.Context;

import atws.shared.app.WorkerSubsystem;

public class PasswordDialog extends DebugMenuActions.InputDialog {
    public final UserNameDialog userNameDialog;
    public final String userName;

    public PasswordDialog(UserNameDialog userNameDialog, Context context, String title, String userName) {
        super(context, title);
        this.userNameDialog = userNameDialog;
        this.userName = userName;
    }

    @Override
    public void onInputConfirmed(String password) {
        WorkerSubsystem.getInstance().post(new StartRecoveryTask(this, password));
    }
}
