/*
 * Contract a host implements for the simplified quotes view: it supplies the page tracker, view
 * state and state flow, and it handles close, retry and record actions.
 */
package atws.activity.quotes.simplified;

import control.Record;

import app.quotes2.QuotePage;
import app.quotes2.QuotesPageTracker;
import state.StateFlow2;

public interface SimplifiedQuotesCallbacks {

    QuotesPageTracker getQuoteState();

    SimplifiedWatchlistContainerViewState getQuoteModel();

    StateFlow2<SimplifiedWatchlistContainerViewState> getRecordLoader();

    void onClose();

    void onRetry();

    void onRecordAction(Record record, String action, QuotePage page);
}
