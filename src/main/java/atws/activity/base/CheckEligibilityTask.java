/*
 * First step of the debug account-recovery chain, run on the worker thread: it creates the default
 * LorvaViaClient and asks for recovery eligibility, passing an EligibilityCallback that carries
 * this task and the client onward.
 */
package atws.activity.base;

import AlvoVik.LorvaViaClient;

import android.app.Activity;

import app.action.BaseModel;

import utils.CommonUtils2;

public class CheckEligibilityTask implements Runnable {
    public final RecoveryStarter recoveryStarter;
    public final Activity activity;

    public CheckEligibilityTask(RecoveryStarter recoveryStarter, Activity activity) {
        this.recoveryStarter = recoveryStarter;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            LorvaViaClient lorvaViaClient = BaseModel.createDefaultApi();
            lorvaViaClient.checkRecoveryEligibility2(true, new EligibilityCallback(this, lorvaViaClient));
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("checkRecoveryEligibility exception=" + e, e);
            DebugMenuActions.showMessage(recoveryStarter.debugMenuActions, activity, "checkRecoveryEligibility exception: " + e, 1);
        }
    }
}
