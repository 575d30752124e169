/*
 * Receives the answer to startRecovery2. A failure is logged and shown through the activity and
 * DebugMenuActions, reached by walking back through the chain, and the chain ends there. Success,
 * whatever its flag, posts SmsResponseTask to the UI thread so the SMS-code dialog can follow.
 */
package atws.activity.base;

import AlvoVik.KeyCallbackError;

import activation.PushCallback;

import atws.shared.app.BaseTwsPlatform;

import utils.CommonUtils2;

public class StartRecoveryCallback implements PushCallback {
    public final StartRecoveryTask startRecoveryTask;

    public StartRecoveryCallback(StartRecoveryTask startRecoveryTask) {
        this.startRecoveryTask = startRecoveryTask;
    }

    @Override
    public void failure(KeyCallbackError error) {
        CommonUtils2.logError("startRecovery.fail() error=" + error);
        DebugMenuActions.showMessage(startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask.recoveryStarter.debugMenuActions, startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask.activity, "startRecovery.fail() error=" + error, 1);
    }

    @Override
    public void success(boolean isCallback) {
        CommonUtils2.logError("startRecovery.success() result=" + isCallback);
        BaseTwsPlatform.runOnUiThread(new SmsResponseTask(this));
    }
}
