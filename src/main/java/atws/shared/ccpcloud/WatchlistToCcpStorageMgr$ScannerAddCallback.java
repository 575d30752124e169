/*
 * Handles the get-scanner reply during addScannerFromLibrary. It logs the scanner's server name
 * and hash. It then builds a single ScannerKey from the scanner id and that hash and sends a
 * list-scanners request for it. ScannerAddResponse stores the page afterwards, using the hash and
 * JSON kept from this reply. Errors reach the callback only when one was given.
 */
package atws.shared.ccpcloud;

import ccpcloud.ScannerKey;
import ccpcloud.WatchlistMessages;

import commands.CommandCallback;

import app.fix.AlertMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.xml.tags.AlertFieldIds;

import utils.StringCallback;

public class WatchlistToCcpStorageMgr$ScannerAddCallback extends CommandCallback {
    public final String scannerId;
    public final String name;
    public final boolean flag;
    public final StringCallback callback;

    public WatchlistToCcpStorageMgr$ScannerAddCallback(String scannerId, String name, boolean flag, StringCallback callback) {
        this.scannerId = scannerId;
        this.name = name;
        this.flag = flag;
        this.callback = callback;
    }


    @Override
    public void onFail(String error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    @Override
    public void onReceive(final JSONObject jo, AlertMessage msg) {
        String servName = msg.getField(AlertFieldIds.NAME.id());
        final String hash = msg.getField(AlertFieldIds.HASH.id());
        WatchlistToCcpStorageMgr.getLogger().verbose(".addScannerFromLibrary: Scanner parameters for Scanner id = " + scannerId + " Server name = "
                + servName + " Hash = " + hash + " data = " + jo);

        // The anonymous key returns the final scannerId field and the hash local, so the request
        // carries the id and hash of the reply just received.
        List<ScannerKey> l = new ArrayList<>();
        l.add(new ScannerKey() {
            @Override
            public String getId() {
                return scannerId;
            }

            @Override
            public String getHash() {
                return hash;
            }
        });


        // The JSON object goes along to the response unchanged; its text becomes the stored
        // scanner's parameters.
        WatchlistToCcpStorageMgr.getControlApp().sendMessage(WatchlistMessages.createListScanners(l),
                new WatchlistToCcpStorageMgr$ScannerAddCallback$ScannerAddResponse(this, hash, jo));
    }
}
