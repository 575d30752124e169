/*
 * Receives the reply to the watchlist list request that
 * WatchlistToCcpStorageMgr.getWatchlistFromCcpCloud sends. An error is logged and goes straight to
 * the listener when there is one. Data is handed to a ReceiveDataTask on the worker subsystem, so
 * parsing and storage work happen off the reply thread.
 */
package atws.shared.ccpcloud;

import atws.shared.app.WorkerSubsystem;

import ccpcloud.CcpCloudCallbacks;
import ccpcloud.WatchlistStorageMessage;

import app.fix.AlertMessage;

import org.json.JSONObject;

public class WatchlistToCcpStorageMgr$GetWatchlistCallback implements CcpCloudCallbacks.ResponseCallback {
    public final WatchlistStorageMessage message;
    public final WatchlistToCcpStorageMgr.WatchlistListener listener;

    public WatchlistToCcpStorageMgr$GetWatchlistCallback(WatchlistStorageMessage message, WatchlistToCcpStorageMgr.WatchlistListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void onError(String err) {
        WatchlistToCcpStorageMgr.getLogger().err(".getWatchlistFromCcpCloud failed:" + err);
        if (listener != null) {
            listener.onWatchlistError(message.getAction(), err);
        }
    }

    @Override
    public void onData(JSONObject jo, AlertMessage msg) {
        // getAndSet(false) reads the initial-setup flag and clears it in one step, so only the
        // first reply after the flag was set is processed as an initial setup.
        boolean wasInitialSetup = WatchlistToCcpStorageMgr.getInitialSetupFlag().getAndSet(false);

        WatchlistToCcpStorageMgr.getLogger()
                .debug(".getWatchlistFromCcpCloud onReceiveData wasInitialSetup=" + wasInitialSetup + "; messageProxy=" + msg);
        // Only the captured flag and the message go to the task; the JSON object is not used.
        WorkerSubsystem.getInstance().post(new WatchlistToCcpStorageMgr$GetWatchlistCallback$ReceiveDataTask(this, msg, wasInitialSetup));
    }
}
