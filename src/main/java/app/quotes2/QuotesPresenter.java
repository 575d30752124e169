/*
 * Ties a quotes screen to its data model, page host and tracker; the header shows unless
 * overridden.
 */
package app.quotes2;

public interface QuotesPresenter {
    QuotePageModel getDataModel();

    QuotePageHost getPageModel();

    QuotesPageTracker getHostFragment();

    default boolean shouldShowHeader() {
        return true;
    }
}
