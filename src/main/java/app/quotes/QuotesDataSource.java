package app.quotes;

import android.os.Bundle;
import android.os.Parcelable;

import app.contract.selection.ContractSelectedParcelable;
import app.quotes2.QuotePage;
import app.quotes2.QuotesPageTracker;

import atws.shared.activity.base.BaseSubscription;

/**
 * Quotes of one page that the screen was opened with (search results, a predefined list, a
 * scanner's contracts) instead of the user's watchlists: the page is built from the arguments
 * ("atws.quotes.pageName", "atws.quotes.contracts") and never stored.
 */
public class QuotesDataSource extends QuotesSubscription {

    public static final String PAGE_NAME_KEY = "atws.quotes.pageName";
    public static final String CONTRACTS_KEY = "atws.quotes.contracts";

    public QuotesDataSource(BaseSubscription.SubscriptionKey key, String layoutId) {
        super(key, layoutId);
    }

    /** Pages that live only in this subscription: nothing is read from or written to storage. */
    @Override
    public QuotesPageTracker createQuotesModel(String pageId) {
        return new QuotesPageTracker(pageId) {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public void loadPages() {
            }
        };
    }

    /** The watchlist events go to the user's watchlists, not to this page. */
    @Override
    public boolean shouldRegisterForEvents() {
        return false;
    }

    /**
     * The name and contracts of the arguments fill the page shown (the page an adapter is being
     * built for); without one, the page of the arguments (its name and contracts) becomes the page shown.
     */
    public void initFromArguments(Bundle args) {
        if (args == null) {
            return;
        }
        QuotesPageTracker tracker = getHostFragment();
        String name = args.getString(PAGE_NAME_KEY);
        QuotePage shown = tracker.pages.isEmpty() ? null : tracker.getCurrentPage();
        QuotePage page = shown != null ? shown : new QuotePage(name != null ? name : QuotesPageTracker.pageName(0), true, tracker.name);
        if (shown != null && name != null) {
            page.setName(name);
        }
        page.clearRows();
        Parcelable[] contracts = args.getParcelableArray(CONTRACTS_KEY);
        if (contracts != null) {
            for (Parcelable contract : contracts) {
                if (contract instanceof ContractSelectedParcelable) {
                    page.addRow(((ContractSelectedParcelable) contract).getQuoteItem());
                }
            }
        }
        if (shown == null) {
            tracker.pages.clear();
            tracker.pages.add(page);
            tracker.selectPage(0);
        }
    }

    /** The page's name goes into the arguments, so a recreated screen builds the same page. */
    public void saveInstanceState(Bundle args) {
        QuotePage page = getHostFragment().getCurrentPage();
        if (args != null && page != null) {
            args.putString(PAGE_NAME_KEY, page.getName());
        }
    }
}
