/*
 * A manual cancel time dialog for closing a cash balance. showCloseBalanceDialog stores the
 * currency symbol and order origin in the dialog arguments. onStart installs a listener whose
 * action reopens the close-currency sheet on the top activity with those values and the chosen
 * time.
 */
package atws.activity.orders;

import app.nav.AppFacade;

import account.Account;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.orders.ManualCancelTimeDialog;

public class CashBalanceManualCancelTimeDialog extends ManualCancelTimeDialog {

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, so the listener is installed again every time the dialog starts,
        // including after recreation.
        setListener(ManualCancelTimeDialog.createDialogListener(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppFacade.getTopActivity();
                // Skipped when the top activity is not a FragmentActivity, because the sheet needs
                // a support fragment manager.
                if (activity instanceof FragmentActivity) {
                    BaseCloseCurrencyBottomSheetFragment.showCloseCurrencySheetIfPossible(activity,
                            ((FragmentActivity) (activity)).getSupportFragmentManager(),
                            getArguments().getString("CLOSED_CURRENCY_SYMBOL"),
                            getArguments().getString("ORDER_ORIGIN"),
                            getTimeMillis(),
                            null);
                }
            }
        }, null, null));
    }

    public void showCloseBalanceDialog(Account account, String symbol, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("CLOSED_CURRENCY_SYMBOL", symbol);
        bundle.putString("ORDER_ORIGIN", source);
        // The two string ids go to the base dialog along with the bundle; onStart reads back both
        // stored keys.
        super.setDialogArguments(bundle, R.string.MANUAL_ORDER_TIME, R.string.CLOSE_BALANCE);
    }
}
