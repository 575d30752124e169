/*
 * Quotes fragment without tabs, used for searches and as the base of the scanner fragment. The tab
 * container is hidden again on every resume, after the base resume work. In read-only auth mode,
 * clicks on selectable rows are ignored. The title comes from the current page, and the model is a
 * QuotesDataSource set up from the arguments.
 */
package atws.activity.quotes;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.activity.base.BaseSubscription;

import control.Control;

import app.model.ColumnItem;

import app.quotes2.QuotesTableRow;

import quotes.QuotesAdapter;
import app.quotes.QuotesDataSource;

/**
 * Quotes fragment for scanners and searches, without tabs.
 */
public class QuotesSearchFragment extends BaseRegularQuotesFragment<QuotesDataSource> {
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Hidden after super so that any tab setup done during the base resume is overridden.
        hideTabContainer();
    }

    @Override
    public void onRowClicked(int id, RecyclerView.Adapter a) {
        ColumnItem rec = (QuotesTableRow) ((QuotesAdapter) a).getRow(id);
        // Combines the read-only auth state with the row's selectability; only when both are true
        // is the click dropped before super.
        boolean isReadOnlyNonViewable = Control.getInstance().getAuthStore().isReadOnly() && rec.isSelectable();
        if (isReadOnlyNonViewable) {
            return;
        }
        super.onRowClicked(id, a);
    }

    @Override
    public String getTitle() {
        // The title is the host fragment's title for its current page.
        return getHostFragment().pageTitle(getHostFragment().getCurrentPage());
    }

    @Override
    public QuotesDataSource createModel(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        QuotesDataSource model = new QuotesDataSource(subscriptionKey, getQuotesPageName());
        model.initFromArguments(getArguments());
        return model;
    }

    @Override
    public String getSubscriptionName() {
        return "QuotesSearchFragment";
    }
}
