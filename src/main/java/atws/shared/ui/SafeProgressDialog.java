/*
 * Progress dialog whose show and dismiss do nothing once the owning activity is a StateProvider
 * whose model reports finished. In that case the attempt is logged as an error together with the
 * current stack trace. For any other activity, both calls go straight to ProgressDialog.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import atws.shared.activity.base.StateProvider;

import java.util.Arrays;

import utils.CommonUtils2;

public class SafeProgressDialog extends ProgressDialog {
    public final Activity activity;

    public SafeProgressDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void dismiss() {
        if (activity instanceof StateProvider && ((StateProvider) activity).getModel2().isFinished()) {
            CommonUtils2.logError("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
            return;
        }
        super.dismiss();
    }

    @Override
    public void show() {
        if (activity instanceof StateProvider && ((StateProvider) activity).getModel2().isFinished()) {
            CommonUtils2.logError("Attempt to show dialog with already finished activity, stack trace:"
                    + Arrays.asList(Thread.currentThread().getStackTrace()));
            return;
        }
        super.show();
    }
}
