package app.quotes;

/**
 * A quotes screen (BaseQuotesFragment): the host of a QuotesSubscription's pages.
 */
public interface QuotesPageView extends QuotesFragmentHost {
    QuotesSubscription getQuotesSubscription();

    /** The screen shows that its rows are loading (the same as showLoading). */
    default void showLoadingState() {
        showLoading();
    }
}
