/*
 * Receives the outcome of the trading-info request that RunScannerCallback starts, and reports it
 * to that callback's StringCallback. A list of names means failure: the names are logged and the
 * caller gets the localized scanner-failure text. Loaded items are wrapped in a ScannerResult
 * together with the scanner id, the server name and the import flag.
 */
package atws.shared.ccpcloud;

import resources.AndroidResources;

import app.resources.StringIds;

import atws.contract.info.ScannerItemsListener;
import scanner.ScannerResult;

import java.util.List;

public class WatchlistToCcpStorageMgr$RunScannerCallback$RunScannerResultListener implements ScannerItemsListener {
    public final WatchlistToCcpStorageMgr$RunScannerCallback owner;
    public final String serverName;

    public WatchlistToCcpStorageMgr$RunScannerCallback$RunScannerResultListener(WatchlistToCcpStorageMgr$RunScannerCallback owner, String serverName) {
        this.owner = owner;
        this.serverName = serverName;
    }

    @Override
    public void onNamesLoaded(String[] names) {
        StringBuilder reason = new StringBuilder();
        reason.append("Scanner request fail. Reasons: ");
        // Each name is followed by a space, so the names a and b log as "Scanner request fail.
        // Reasons: a b ".
        for (String name : names) {
            reason.append(name).append(" ");
        }
        WatchlistToCcpStorageMgr.getLogger().err(".runScanner" + reason);

        owner.callback.onError(AndroidResources.getString(StringIds.scannerRequestFailed));
    }

    @Override
    public void onItemsLoaded(List items) {
        // The flag is the import-reporting-codes choice that was passed to subscribeScanner.
        final ScannerResult data = new ScannerResult(owner.scannerId, serverName, owner.flag, items);
        owner.callback.onResult(data);
    }
}
