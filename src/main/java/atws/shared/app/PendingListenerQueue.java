/*
 * Queues DirectDebitAccount items and shows each one as an alert on the current activity.
 * addListener and clear may be called from any thread, because every list access is synchronized
 * on the list. Each of them posts a flush to the UI thread. A flush shows alerts only when the
 * host has an activity, the auth provider is ready, and the activity is a RequestCodeHost with its
 * toolbar visible. When it does, every queued item is shown in insertion order and the queue is
 * emptied.
 */
package atws.shared.app;

import atws.activity.base.RequestCodeHost;

import callbacks.PendingListenerCallback;

import control.Control;

import notices.DirectDebitAccount;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PendingListenerQueue implements PendingListenerCallback {

    public final AppActivityHost m_host;
    public final List m_pendingListeners = new ArrayList();

    public PendingListenerQueue(AppActivityHost host) {
        m_host = host;
    }

    @Override
    public void addListener(DirectDebitAccount listener) {
        synchronized (m_pendingListeners) {
            m_pendingListeners.add(listener);
        }
        postFlush();
    }

    @Override
    public void onActivityResumed(Activity resumedActivity) {
        // If the activity does not qualify, the queue is kept for a later resume.
        if (resumedActivity instanceof RequestCodeHost && ((RequestCodeHost) resumedActivity).isToolbarVisible()) {
            synchronized (m_pendingListeners) {
                for (Iterator iterator = m_pendingListeners.iterator(); iterator.hasNext(); ) {
                    DirectDebitAccount pendingListener = (DirectDebitAccount) iterator.next();
                    ((RequestCodeHost) resumedActivity).showAlert(pendingListener);
                }
                // Clearing happens under the same lock as the loop, so an item added meanwhile
                // can't be dropped without being shown.
                m_pendingListeners.clear();
            }
        }
    }

    @Override
    public void clear() {
        synchronized (m_pendingListeners) {
            m_pendingListeners.clear();
        }
        // The flush runs after an emptied queue, so it shows nothing.
        postFlush();
    }

    public final void postFlush() {
        m_host.postToUi(new Runnable() {
            public void run() {
                flushListeners();
            }
        });
    }

    public final void flushListeners() {
        if (m_host.getActivity() != null && Control.getInstance().getAuthProviderValue().isReady())
            onActivityResumed(m_host.getActivity());
    }
}
