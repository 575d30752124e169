/*
 * Quote table adapter for scanner results that drops the tag49 market data field from the
 * non-watchlist columns.
 */
package atws.activity.quotes;

import atws.activity.base.BaseFragmentHost;

import java.util.List;

import app.impact.icons.MarketDataField;

import app.quotes2.QuotePage;
import app.quotes.TableStyle;

import app.quotes.QuotesSubscription;

public class ScannerColumnFilter extends BaseRegularQuotesFragment.QuotePagerAdapter {

    public ScannerColumnFilter(QuotesFromScannerFragment fragment, BaseFragmentHost host, QuotePage page, boolean isPagerView, TableStyle listener, QuotesSubscription model, String quotesPageName) {
        // Created as an inner-class instance bound to the given fragment.
        fragment.super(host, page, isPagerView, listener, model, quotesPageName);
    }

    @Override
    public List getColumnsWithoutWatchlist() {
        List result = super.getColumnsWithoutWatchlist();
        // List.remove(Object) drops only the first matching entry; if the field is absent the list
        // is returned unchanged.
        result.remove(MarketDataField.tag49);
        return result;
    }
}
