/*
 * Passes command callbacks to a ScannerResponseListener. Plain messages go through as their id
 * string, and each alert is parsed into a ScannerResponse before it is delivered.
 */
package atws.contract.info;

import commands.BaseCommand;

import app.fix.AlertMessage;

public class ScannerCallbackAdapter extends BaseCommand {
    public final ScannerResponseListener callback;

    public ScannerCallbackAdapter(ScannerResponseListener callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(String sid) {
        callback.onMessage(sid);
    }

    @Override
    public void onAlert(AlertMessage alert) {
        callback.onResponse(new ScannerResponse(alert));
    }
}
