package app.quotes;

/**
 * A quotes screen (BaseQuotesFragment): the host of a QuotesSubscription's pages.
 */
public interface QuotesPageView extends QuotesFragmentHost {
}
