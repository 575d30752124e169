package quotes;

import android.app.Activity;

import app.attrs.SubscriptionMgr;
import app.quotes.QuotesDataSource;
import app.quotes.QuotesSubscription;
import app.quotes2.QuotePage;
import app.quotes2.QuotesPageTracker;

import atws.shared.activity.base.BaseSubscription;

/**
 * The contracts that a scanner found, shown as one page; the scanner itself can be added to the
 * user's watchlists (the monitor) as a scanner page.
 */
public class ScannerDataSource extends QuotesDataSource {

    public ScannerDataSource(BaseSubscription.SubscriptionKey key, String layoutId) {
        super(key, layoutId);
    }

    /**
     * Puts the scanner first among the user's watchlist pages and selects it; a read-only scanner
     * can't be changed there. With collapseOnDone the screen closes afterwards.
     */
    public void addToMonitor(String scannerId, String pageName, boolean isScannerReadOnly, boolean collapseOnDone) {
        QuotesSubscription watchlists = SubscriptionMgr.getWatchlistSubscription();
        QuotesPageTracker monitor = watchlists != null ? watchlists.getHostFragment() : new QuotesPageTracker("WATCHLIST");
        if (monitor.getPageCount() < QuotesPageTracker.maxPages) {
            QuotePage page = QuotePage.createScanner(scannerId, pageName, !isScannerReadOnly, scannerId, null, monitor.name);
            monitor.pages.add(0, page);
            monitor.selectPage(0);
            monitor.store();
        }
        Activity activity = getActivity();
        if (collapseOnDone && activity != null) {
            activity.finish();
        }
    }
}
