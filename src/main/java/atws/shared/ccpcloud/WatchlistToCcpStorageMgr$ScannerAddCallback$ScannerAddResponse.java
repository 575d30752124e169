/*
 * Last step of adding a scanner from the library. It runs when the list-scanners request for a
 * single scanner key is answered. The scanner is then stored locally as a scanner page, using the
 * hash and the scanner JSON text kept from the earlier get-scanner reply. The page is not sent
 * back to the server and its tab is not selected. A failure goes to the owner's callback only when
 * there is one.
 */
package atws.shared.ccpcloud;

import atws.shared.activity.quotes.QuotePageType;

import commands.BaseCommand;

import app.fix.AlertMessage;

import org.json.JSONObject;

import utils.StringCallback;

public class WatchlistToCcpStorageMgr$ScannerAddCallback$ScannerAddResponse extends BaseCommand {
    public final WatchlistToCcpStorageMgr$ScannerAddCallback owner;
    public final String hash;
    public final JSONObject jo;

    public WatchlistToCcpStorageMgr$ScannerAddCallback$ScannerAddResponse(WatchlistToCcpStorageMgr$ScannerAddCallback owner, String hash, JSONObject jo) {
        this.owner = owner;
        this.hash = hash;
        this.jo = jo;
    }

    @Override
    public void onFail(String error) {
        StringCallback callback = owner.callback;
        if (callback != null) {
            callback.onError(error);
        }

    }

    @Override
    public void onMessage(AlertMessage alertMsgProxy) {
        // The alert message itself is not read; everything stored comes from the owner and from
        // the get-scanner reply.
        WatchlistToCcpStorageMgr.savePageFromCcp(QuotePageType.SCANNER, owner.scannerId, owner.name, owner.flag,
                owner.callback, false, hash, jo.toString(), false);
    }
}
