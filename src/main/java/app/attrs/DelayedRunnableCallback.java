/*
 * Adapts a CCP list sync listener so that any sync result runs a stored Runnable.
 */
package app.attrs;

import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;

/**
 * Sync listener that runs the callback once the sync result arrives.
 */
public class DelayedRunnableCallback extends WatchlistToCcpStorageMgr.CcpListsSync {
    public final Runnable callback;
    public final PostLoginTask postLoginTask;

    public DelayedRunnableCallback( PostLoginTask postLoginTask, Runnable callback ) {
        super();
        this.postLoginTask = postLoginTask;
        this.callback = callback;
    }

    @Override
    public void onSyncResult( boolean errors, boolean done ) {
        // Both flags are ignored, so the callback runs even when errors is true.
        callback.run();
    }
}
