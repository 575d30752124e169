package app.quotes;

import app.contracts.ComboContract;

import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;

import java.util.List;

import scanner.ScannerResult;
import utils.CommonUtils2;
import utils.StringCallback;

/**
 * Runs the scanner of the scanner page that the quotes screen shows (the page id is the scanner
 * id) and hands the contracts it finds to the subscription, which syncs the page's rows with them.
 * It runs when made, on start after a stop, and on refresh; a result that arrives after stop, or
 * after a newer run was asked for, is dropped.
 */
public class ScannerSubscriptionHolder {
    public final QuotesSubscription owner;
    public final String key;
    public boolean active;
    public int runCount;

    public ScannerSubscriptionHolder(QuotesSubscription owner) {
        this.owner = owner;
        this.key = owner.getHostFragment().getCurrentPage().getId();
        start();
    }

    public String getKey() {
        return key;
    }

    public void start() {
        if (!active) {
            active = true;
            run();
        }
    }

    public void stop() {
        active = false;
        runCount++;
    }

    public void refresh() {
        active = true;
        run();
    }

    public void run() {
        final int run = ++runCount;
        WatchlistToCcpStorageMgr.subscribeScanner(key, false, new StringCallback() {
            @Override
            public void onResult(Object result) {
                if (active && run == runCount) {
                    owner.syncScannerRows((List<ComboContract>) ((ScannerResult) result).items);
                }
            }

            @Override
            public void onError(String error) {
                CommonUtils2.logError("ScannerSubscriptionHolder: scanner " + key + " failed: " + error);
            }
        });
    }
}
