package callbacks;

import android.app.Activity;

import messages.PageConfig;

/**
 * Holds a dialog until an activity is in front to show it.
 */
public interface PendingDialogCallback {
    void setPendingDialog(PageConfig dialog);

    void onActivityResumed(Activity resumedActivity);
}
