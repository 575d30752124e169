/*
 * Collects the SMS code after recovery has started; confirming it creates the PIN dialog and
 * passes the code along, for the activity found by walking back through the chain.
 */
package atws.activity.base;

import android.content.Context;

public class SmsCodeDialog extends DebugMenuActions.InputDialog {
    public final SmsResponseTask smsResponseTask;

    public SmsCodeDialog(SmsResponseTask smsResponseTask, Context context, String title) {
        super(context, title);
        this.smsResponseTask = smsResponseTask;
    }

    @Override
    public void onInputConfirmed(String smsCode) {
        new PinDialog(this, smsResponseTask.startRecoveryCallback.startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask.activity, "PIN", smsCode);
    }
}
