/*
 * Runs on the UI thread once startRecovery2 reports success, and creates the SMS-code dialog for
 * the activity that started recovery.
 */
package atws.activity.base;

public class SmsResponseTask implements Runnable {
    public final StartRecoveryCallback startRecoveryCallback;

    public SmsResponseTask(StartRecoveryCallback startRecoveryCallback) {
        this.startRecoveryCallback = startRecoveryCallback;
    }

    @Override
    public void run() {
        new SmsCodeDialog(this, startRecoveryCallback.startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask.activity, "smsResponse");
    }
}
