/*
 * Last step of the recovery chain, run on the worker thread after the PIN is entered. It walks
 * back through the chain of dialogs and callbacks to reach the LorvaViaClient, then calls
 * finishRecovery2 with the SMS code held by PinDialog, the PIN and a RecoveryFinishCallback.
 */
package atws.activity.base;

import utils.CommonUtils2;

public class FinishRecoveryTask implements Runnable {
    public final PinDialog pinDialog;
    public final String pin;

    public FinishRecoveryTask(PinDialog pinDialog, String pin) {
        this.pinDialog = pinDialog;
        this.pin = pin;
    }

    @Override
    public void run() {
        try {
            pinDialog.smsCodeDialog.smsResponseTask.startRecoveryCallback.startRecoveryTask.passwordDialog
                    .userNameDialog.promptUserNameTask.eligibilityCallback.lorvaViaClient.finishRecovery2(true,
                    pinDialog.smsCode,
                    pin,
                    new RecoveryFinishCallback(this));
        } catch (Exception e) {
            // Exceptions are logged and shown, using the activity and DebugMenuActions reached
            // through the same chain.
            CommonUtils2.logErrorWithCause("finishRecovery exception=" + e, e);
            DebugMenuActions.showMessage(pinDialog.smsCodeDialog.smsResponseTask.startRecoveryCallback.startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask.recoveryStarter.debugMenuActions, pinDialog.smsCodeDialog.smsResponseTask.startRecoveryCallback.startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask.activity, "finishRecovery exception: " + e, 1);
        }
    }
}
