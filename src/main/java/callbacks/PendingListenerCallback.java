package callbacks;

import android.app.Activity;

import notices.DirectDebitAccount;

/**
 * Queues listeners until an activity is in front to serve them.
 */
public interface PendingListenerCallback {
    void addListener(DirectDebitAccount listener);

    void onActivityResumed(Activity resumedActivity);

    void clear();
}
