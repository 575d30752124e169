package app.quotes;

/**
 * The screen that shows a QuotesSubscription's pages: the subscription asks it to show its loading
 * state and to rebuild its pages after the watchlists changed.
 */
public interface QuotesFragmentHost {
    void showLoading();

    void rebuildPages(boolean allRowsPage);
}
