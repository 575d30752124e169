/*
 * Holds at most one pending page configuration and hands it to the current activity once it can
 * take one. setPendingDialog replaces any earlier pending value and posts a flush to the UI
 * thread. The flush runs only when the host has an activity and the auth provider is ready.
 * Delivery needs a RequestCodeHost with swipe enabled. Until then the value stays pending for a
 * later resume or flush.
 */
package atws.shared.app;

import atws.activity.base.RequestCodeHost;

import callbacks.PendingDialogCallback;

import control.Control;

import messages.PageConfig;

import android.app.Activity;

public class PendingDialogHandler implements PendingDialogCallback {
    public PageConfig m_pendingCallback;
    public final AppActivityHost m_host;

    public PendingDialogHandler(AppActivityHost host) {
        m_host = host;
    }

    /**
     * When activity is resumed - then we bring some pending dialog
     */
    @Override
    public void onActivityResumed(Activity resumedActivity) {
        if ((resumedActivity instanceof RequestCodeHost)) {
            boolean swipeEnabled = ((RequestCodeHost) resumedActivity).isSwipeEnabled();
            // The field is cleared only after a successful hand-off, so a skipped activity leaves
            // the value for the next resume.
            if (swipeEnabled && m_pendingCallback != null) {
                ((RequestCodeHost) resumedActivity).setPageConfig(m_pendingCallback);
                m_pendingCallback = null;
            }
        }
    }

    @Override
    public void setPendingDialog(PageConfig callback) {
        // Overwrites rather than queues, so only the latest configuration survives.
        m_pendingCallback = callback;
        postFlush();
    }

    public final void postFlush() {
        m_host.postToUi(new Runnable() {
            public void run() {
                flushPendingCallback();
            }
        });
    }

    public final void flushPendingCallback() {
        // When either check fails, nothing is delivered and the value waits for the next
        // onActivityResumed call.
        if (m_host.getActivity() != null && Control.getInstance().getAuthProviderValue().isReady() ) {
            onActivityResumed(m_host.getActivity());
        }
    }

}
