/*
 * First input step of recovery: confirming a user name creates the password dialog for the same
 * activity and hands the name on to it.
 */
package atws.activity.base;

import android.content.Context;

public class UserNameDialog extends DebugMenuActions.InputDialog {
    public final PromptUserNameTask promptUserNameTask;

    public UserNameDialog(PromptUserNameTask promptUserNameTask, Context context, String title) {
        super(context, title);
        this.promptUserNameTask = promptUserNameTask;
    }

    @Override
    public void onInputConfirmed(String userName) {
        new PasswordDialog(this, promptUserNameTask.eligibilityCallback.checkEligibilityTask.activity, "Password", userName);
    }
}
