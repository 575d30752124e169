package quotes;

import app.quotes.QuotesPageView;

/**
 * A quotes screen of a single page (SimpleQuotesFragment). It has no loading layout of its own:
 * the page's placeholder row shows whether the rows are loading, so showing the loading state or
 * the quotes, and rebuilding the page, redraw the page from its rows.
 */
public interface QuotesCallbacks extends QuotesPageView {

    QuotesAdapter getAdapter();

    @Override
    default void showLoading() {
        QuotesAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.refresh();
        }
    }

    default void showQuotes() {
        showLoading();
    }

    @Override
    default void rebuildPages(boolean allRowsPage) {
        QuotesAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.updateFrom(adapter.getQuotePage());
        }
    }
}
