/*
 * Runs after the storage has applied a new page list. It first clears the pending-update mark,
 * then tells observers that the watchlists changed, and only then reports onApplied. Because of
 * this order, the callback runs when the change has already been announced.
 */
package atws.shared.ccpcloud;

import atws.shared.persistent.UserPersistentStorage;

public class WatchlistToCcpStorageMgr$SaveCompletion implements Runnable {

    public final UserPersistentStorage storage;
    public final WatchlistToCcpStorageMgr.WatchlistSyncCallback callback;


    public WatchlistToCcpStorageMgr$SaveCompletion(UserPersistentStorage storage, WatchlistToCcpStorageMgr.WatchlistSyncCallback callback) {
        this.storage = storage;
        this.callback = callback;
    }

    @Override
    public void run() {
        storage.setPendingUpdate(false);
        storage.notifyWatchlistsChanged();
        callback.onApplied();
    }
}
