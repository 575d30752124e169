/*
 * Collects the PIN after the SMS code; confirming it posts a FinishRecoveryTask to the worker
 * thread, which reads the SMS code kept in this dialog.
 */
package atws.activity.base;

import android.content.Context;

import atws.shared.app.WorkerSubsystem;

public class PinDialog extends DebugMenuActions.InputDialog {
    public final SmsCodeDialog smsCodeDialog;
    public final String smsCode;

    public PinDialog(SmsCodeDialog smsCodeDialog, Context context, String title, String smsCode) {
        super(context, title);
        this.smsCodeDialog = smsCodeDialog;
        this.smsCode = smsCode;
    }

    @Override
    public void onInputConfirmed(String pin) {
        WorkerSubsystem.getInstance().post(new FinishRecoveryTask(this, pin));
    }
}
