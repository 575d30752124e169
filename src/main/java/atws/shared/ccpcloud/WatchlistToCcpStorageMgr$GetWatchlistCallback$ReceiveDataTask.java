/*
 * Runs a watchlist list reply on the worker subsystem rather than on the reply thread. It parses
 * the reply into watchlist pages and merges them into storage, passing the initial-setup value
 * that was captured when the reply arrived. Any exception from parsing or merging is logged. The
 * exception message is then sent to the owner's listener as a watchlist error for the request's
 * action.
 */
package atws.shared.ccpcloud;

import atws.shared.activity.quotes.QuotePageType;

import app.fix.AlertMessage;

public class WatchlistToCcpStorageMgr$GetWatchlistCallback$ReceiveDataTask implements Runnable {
    public final WatchlistToCcpStorageMgr$GetWatchlistCallback owner;
    public final AlertMessage response;
    /**
     * GetWatchlistCallback.onData reads this from the shared initial-setup flag, so later changes
     * to that flag do not affect this reply.
     */
    public final boolean wasInitialSetup;

    public WatchlistToCcpStorageMgr$GetWatchlistCallback$ReceiveDataTask(WatchlistToCcpStorageMgr$GetWatchlistCallback owner,
                                                                        AlertMessage response, boolean wasInitialSetup) {
        this.owner = owner;
        this.response = response;
        this.wasInitialSetup = wasInitialSetup;
    }

    @Override
    public void run() {
        try {
            WatchlistToCcpStorageMgr.processWatchlistResponse(
                    owner.message.getAction(),
                    WatchlistToCcpStorageMgr.parseWatchlists(QuotePageType.WATCHLIST, response),
                    owner.listener,
                    wasInitialSetup
            );
        } catch (Exception ex) {
            // Errors are reported with the action of the sent request, because the reply could not
            // be parsed.
            WatchlistToCcpStorageMgr.getLogger().logException(".getWatchlistFromCcpCloud", ex);
            WatchlistToCcpStorageMgr.WatchlistListener listener = owner.listener;
            if (listener != null) {
                listener.onWatchlistError(owner.message.getAction(), ex.getMessage());
            }
        }
    }
}
