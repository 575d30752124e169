package callbacks;

import android.app.Activity;

import pending.PendingDialog;

/**
 * Holds a dialog until an activity is in front to show it.
 */
public interface PendingDialogCallback {
    void setPendingDialog(PendingDialog dialog);

    void onActivityResumed(Activity resumedActivity);
}
