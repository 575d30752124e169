/*
 * Contract for a quotes presenter that also gives its activity, per-page state handlers,
 * quote-list requests for a page and a view type per page index.
 */
package atws.shared.ui;

import app.quotes2.QuotesPageTracker;

import android.app.Activity;

import app.quotes2.AbstractQuoteList;
import app.quotes2.QuotePage;
import app.quotes2.QuotesPresenter;

public interface ActivityHolder extends QuotesPresenter {
    Activity getActivity3();

    PageSwiper.PageHolder createStateHandler(AbstractQuoteList quoteList, QuotePage quotePage);

    AbstractQuoteList buildRequest(QuotePage page, boolean addActiveRecord);

    int getViewType(PageSwiper.PageIndex pageIndex);

    /** The tracker of the quote pages: the host's. */
    default QuotesPageTracker getPageTracker() {
        // This compiles only because getHostFragment's return type is a QuotesPageTracker; an
        // implementer with a separate tracker overrides this.
        return getHostFragment();
    }
}
