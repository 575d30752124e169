/*
 * Receives the eligibility answer requested by CheckEligibilityTask and keeps the task and the
 * LorvaViaClient, which later steps reach back through. A failure is logged and shown, which ends
 * the chain; any result, eligible or not, schedules PromptUserNameTask on the UI thread to start
 * the user-name dialog.
 */
package atws.activity.base;

import AlvoVik.LorvaViaClient;

import AlvoVik.KeyCallbackError;

import activation.EligibilityListener;

import atws.shared.app.BaseTwsPlatform;

import utils.CommonUtils2;

public class EligibilityCallback implements EligibilityListener {
    public final CheckEligibilityTask checkEligibilityTask;
    public final LorvaViaClient lorvaViaClient;

    public EligibilityCallback(CheckEligibilityTask checkEligibilityTask, LorvaViaClient lorvaViaClient) {
        this.checkEligibilityTask = checkEligibilityTask;
        this.lorvaViaClient = lorvaViaClient;
    }

    @Override
    public void onEligibilityFailed(KeyCallbackError error) {
        CommonUtils2.logError("checkRecoveryEligibility.fail() error=" + error);
        DebugMenuActions.showMessage(checkEligibilityTask.recoveryStarter.debugMenuActions, checkEligibilityTask.activity, "checkRecoveryEligibility.fail() error=" + error, 1);
    }

    @Override
    public void onEligibilityResult(boolean isElig, boolean fromStandalone) {
        CommonUtils2.logError("checkRecoveryEligibility.success() eligibility=" + isElig + ";fromStandalone=" + fromStandalone);
        // isElig is only logged; it does not gate this step.
        BaseTwsPlatform.runOnUiThread(new PromptUserNameTask(this));
    }
}
