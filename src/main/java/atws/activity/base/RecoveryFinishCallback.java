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
    public void fail(final KeyCallbackError error)
    {
        CommonUtils2.logError("finishRecovery.fail() error=" + error);
        final CheckEligibilityTask checkEligibilityTask = task.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer;
        DebugMenuActions.showMessage(checkEligibilityTask.outer.outer, checkEligibilityTask.activity,
                "finishRecovery.fail() error=" + error, 1);
    }

    @Override
    public void success(final boolean result)
    {
        CommonUtils2.logError("finishRecovery.success() result=" + result);
        task.outer.outer.outer.outer.outer.outer.outer.outer.outer.session.finishRecovery(true, task.recoveryParam,
                new RecoveryReportCallback(RecoveryFinishCallback.this));
    }
}
