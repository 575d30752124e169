/*
 * Shows a non-cancelable, indeterminate progress dialog over the view's activity and removes it on
 * hideProgress. At most one dialog is held, since showProgress does nothing while one exists.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.app.ProgressDialog;

import atws.shared.activity.orders.OrderDialogView;

/**
 * The progress of an alert screen: an indeterminate dialog over the view's activity, shown until
 * hideProgress.
 */
public class ProgressHelper {
    private final OrderDialogView view;
    private ProgressDialog dialog;

    public ProgressHelper(OrderDialogView view) {
        this.view = view;
    }

    public void showProgress() {
        Activity activity = view.getActivity();
        // Nothing is shown when the activity is missing or finishing; isProgressShown then stays
        // false.
        if (dialog == null && activity != null && !activity.isFinishing()) {
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void hideProgress() {
        ProgressDialog shown = dialog;
        // Cleared before dismissing, so isProgressShown turns false even when the dialog had
        // already stopped showing.
        dialog = null;
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
        }
    }

    public boolean isProgressShown() {
        return dialog != null;
    }
}
