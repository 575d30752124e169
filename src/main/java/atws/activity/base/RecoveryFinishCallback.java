/*
 * Final callback of the debug account recovery chain: it reports a failed finish to the user, or
 * on success reports the recovery to the server with the entered PIN.
 */
package atws.activity.base;

import AlvoVik.KeyCallbackError;

import activation.PushCallback;

import utils.CommonUtils2;

public class RecoveryFinishCallback implements PushCallback
{
    public final FinishRecoveryTask task;

    public RecoveryFinishCallback(FinishRecoveryTask clickListener)
    {
        task = clickListener;
    }

    @Override
    public void failure(final KeyCallbackError error)
    {
        CommonUtils2.logError("finishRecovery.fail() error=" + error);
        // The debug menu and activity are found by walking the stored back-references from the PIN
        // step up to the eligibility check step.
        final CheckEligibilityTask checkEligibilityTask = task.pinDialog.smsCodeDialog.smsResponseTask.startRecoveryCallback.startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask;
        DebugMenuActions.showMessage(checkEligibilityTask.recoveryStarter.debugMenuActions, checkEligibilityTask.activity,
                "finishRecovery.fail() error=" + error, 1);
    }

    @Override
    public void success(final boolean result)
    {
        CommonUtils2.logError("finishRecovery.success() result=" + result);
        // The same chain reaches the lorvaViaClient held by the eligibility callback;
        // RecoveryReportCallback then handles the server reply.
        task.pinDialog.smsCodeDialog.smsResponseTask.startRecoveryCallback.startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.lorvaViaClient.reportToServer2(true, task.pin,
                new RecoveryReportCallback(RecoveryFinishCallback.this));
    }
}
