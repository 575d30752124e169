/*
 * Handles the reply to a run-scanner request. It parses the reply's JSON into ScannerContent,
 * using the server name from the NAME field. It then asks Control for trading info, and a
 * RunScannerResultListener delivers the result or the failure to callback. A failed request
 * reaches callback as an error with the text unchanged.
 */
package atws.shared.ccpcloud;

import commands.CommandCallback;

import control.Control;

import app.fix.AlertMessage;

import org.json.JSONObject;

import atws.contract.info.ScannerContent;

import app.xml.tags.AlertFieldIds;

import utils.StringCallback;

public class WatchlistToCcpStorageMgr$RunScannerCallback extends CommandCallback {
    public final String scannerId;
    public final StringCallback callback;
    /**
     * Copied unchanged into the ScannerResult that RunScannerResultListener builds.
     */
    public final boolean flag;

    public WatchlistToCcpStorageMgr$RunScannerCallback(String scannerId, StringCallback callback, boolean importReportingToWatcHList) {
        this.scannerId = scannerId;
        this.callback = callback;
        this.flag = importReportingToWatcHList;
    }

    @Override
    public void onFail(final String error) {
        callback.onError(error);
    }

    @Override
    public void onReceive(final JSONObject jo, AlertMessage msg) {
        String serverName = msg.getField(AlertFieldIds.NAME.id());
        // The hash is only logged; the scanner run uses the server name and the JSON.
        String autoSearchParams = msg.getField(AlertFieldIds.HASH.id());

        WatchlistToCcpStorageMgr.getLogger().verbose(".runScanner Scanner parameters for Scanner id = " + scannerId + " Server name = " + serverName + " Hash = " + autoSearchParams + " data = " + jo);

        ScannerContent content = ScannerContent.parseJSON(serverName, jo);
        // The listener keeps this callback and the server name, so the result can carry the
        // scanner id and the flag.
        Control.getInstance().requestTradingInfo(content, new WatchlistToCcpStorageMgr$RunScannerCallback$RunScannerResultListener(this, serverName));
    }
}
