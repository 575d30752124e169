/*
 * Worker-thread step that starts recovery: it sends the user name from PasswordDialog and the
 * entered password to startRecovery2 on the LorvaViaClient held by EligibilityCallback, with a
 * StartRecoveryCallback for the answer.
 */
package atws.activity.base;

import utils.CommonUtils2;

public class StartRecoveryTask implements Runnable {
    public final PasswordDialog passwordDialog;
    public final String password;

    public StartRecoveryTask(PasswordDialog passwordDialog, String password) {
        this.passwordDialog = passwordDialog;
        this.password = password;
    }

    @Override
    public void run() {
        try {
            passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.lorvaViaClient.startRecovery2(true, passwordDialog.userName, password, new StartRecoveryCallback(this));
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("startRecovery exception=" + e, e);
            DebugMenuActions.showMessage(passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask.recoveryStarter.debugMenuActions, passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask.activity, "startRecovery exception: " + e, 1);
        }
    }
}
