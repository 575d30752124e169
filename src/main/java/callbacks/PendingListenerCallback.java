package callbacks;

import android.app.Activity;

import pending.PendingListener;

/**
 * Queues listeners until an activity is in front to serve them.
 */
public interface PendingListenerCallback {
    void addListener(PendingListener listener);

    void onActivityResumed(Activity resumedActivity);

    void clear();
}
