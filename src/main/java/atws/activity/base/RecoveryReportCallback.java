/*
 * Handles the server reply to the recovery report sent by RecoveryFinishCallback. On success it
 * logs the debit card fields and shows "Recovery DONE"; on failure it logs the error and shows it.
 * Both paths walk the host's back-reference chain to the CheckEligibilityTask to get the debug
 * menu and activity that DebugMenuActions.showMessage needs.
 */
package atws.activity.base;

import AlvoVik.DirectDebitAccount;
import AlvoVik.KeyCallbackError;

import activation.CheckScanAccount;
import activation.ReportCallback;

import java.util.ArrayList;

import utils.CommonUtils2;

public class RecoveryReportCallback implements ReportCallback
{
    /**
     * The finish callback that created this one; its task field starts the chain to the
     * eligibility step.
     */
    public final RecoveryFinishCallback host;

    public RecoveryReportCallback(RecoveryFinishCallback clickListener)
    {
        host = clickListener;
    }

    @Override
    public void success(final boolean hasAssociatedDebitCard, final ArrayList debitCards, final ArrayList debitCardMerchants,
            final boolean hasDirectDebit, final boolean directDebitEnabled, final DirectDebitAccount[] directDebitAccounts,
            final boolean hasCheckScan, final CheckScanAccount[] scanAccounts, final String extra)
    {
        // The lists below are joined to text by string concatenation, so their toString form is
        // logged and a null list logs as "null".
        CommonUtils2.logError("reportToServer.success() hasAssociatedDebitCard=" + hasAssociatedDebitCard);
        CommonUtils2.logError(" debitCards=" + debitCards);
        CommonUtils2.logError(" debitCardMerchants=" + debitCardMerchants);
        final CheckEligibilityTask checkEligibilityTask = host.task.pinDialog.smsCodeDialog.smsResponseTask.startRecoveryCallback.startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask;
        DebugMenuActions.showMessage(checkEligibilityTask.recoveryStarter.debugMenuActions, checkEligibilityTask.activity, "Recovery DONE", 1);
    }

    @Override
    public void failure(final KeyCallbackError error)
    {
        CommonUtils2.logError("reportToServer.fail() error=" + error);
        final CheckEligibilityTask checkEligibilityTask = host.task.pinDialog.smsCodeDialog.smsResponseTask.startRecoveryCallback.startRecoveryTask.passwordDialog.userNameDialog.promptUserNameTask.eligibilityCallback.checkEligibilityTask;
        DebugMenuActions.showMessage(checkEligibilityTask.recoveryStarter.debugMenuActions, checkEligibilityTask.activity,
                "reportToServer.fail() error=" + error, 1);
    }
}
