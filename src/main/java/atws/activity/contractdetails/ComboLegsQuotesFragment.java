/*
 * Quote list that shows and edits the legs of one combo contract. createModel builds the inner
 * ComboLegsQuotesModel and stores the exchange taken from the arguments. The model's page tracker
 * builds a single legs page from the conid list in the arguments. Any save or watchlist change
 * becomes a new leg list, which is sent to Control together with a ComboContract built from that
 * exchange. The exchange field is shared by submitLegs and createSubscription, so both depend on
 * createModel having run first.
 */
package atws.activity.contractdetails;

import app.contracts.ComboContract;
import quotes.QuotesAdapter;
import app.quotes.QuotesSubscription;
import app.quotes2.QuotePage;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesTableRow;
import app.strings.LocalizedStrings;
import app.model.ColumnItem;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.Subscription;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

public class ComboLegsQuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription> {

    public String exchange;

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        hideTabContainer();
    }

    @Override
    public void onRowClicked(int position, RecyclerView.Adapter tableAdapter) {
        ColumnItem item = (QuotesTableRow) ((QuotesAdapter) tableAdapter).getItemAt(position);
        // The base click handling runs unless the attribution flag is set and the row is
        // selectable; for example, with the flag set, a selectable row is ignored while a
        // non-selectable row still gets the base handling.
        if (!Control.getInstance().getAuthStore().isGfisAttributionShown() || !item.isSelectable()) {
            super.onRowClicked(position, tableAdapter);
        }
    }

    @Override
    public QuotesSubscription createModel(BaseSubscription.SubscriptionKey key, Object... extra) {
        // Built with getSubscriptionCallbacks(), not the key passed in.
        ComboLegsQuotesModel comboLegsQuotesModel = new ComboLegsQuotesModel(getSubscriptionCallbacks(), getQuotesPageName());
        // Set before the model is returned; the model's methods read it later through the outer
        // fragment.
        exchange = getArguments().getString("atws.activity.conidExchange");
        return comboLegsQuotesModel;
    }

    @Override
    public String getTitle() {
        return getHostFragment().pageTitle(getHostFragment().getCurrentPage());
    }

    @Override
    public String getSubscriptionName() {
        return "ComboLegsQuotesFragment";
    }

    public class ComboLegsQuotesModel extends QuotesSubscription {

        public ComboLegsQuotesModel(BaseSubscription.SubscriptionKey key, String page) {
            super(key, page);
        }

        @Override
        public void saveRecords(List rows) {
            // Saving rows replaces the combo's legs instead of storing a watchlist.
            submitLegs(rows);
        }

        @Override
        public void persistWatchlistChanges() {
            // Rows without a record are skipped, so the submitted leg list can be shorter than the
            // table.
            List records = new ArrayList<>(getRowList().size());
            for (QuotesTableRow quotesTableRow : getRowList()) {
                Record record = quotesTableRow.getRecord();
                if (record != null) {
                    records.add(record);
                }
            }
            submitLegs(records);
        }

        public final void submitLegs(List rows) {
            Control.getInstance().setComboLegs(rows, new ComboContract(exchange));
        }

        @Override
        public QuotesPageTracker createQuotesModel(String storeKey) {
            return new QuotesPageTracker(storeKey) {

                @Override
                public boolean addDefaultPage() {
                    return false;
                }

                @Override
                public boolean isEnabled() {
                    return false;
                }

                @Override
                public void loadPages() {
                    QuotePage legs = new QuotePage(LocalizedStrings.getString(LocalizedStrings.comboLegs), false, storeKey);
                    ArrayList<String> conids = ComboLegsQuotesFragment.this.getArguments()
                            .getStringArrayList("atws.combo.contractdetails.legs.conids");
                    // Without a conid list the legs page is still added, but it stays empty.
                    if (conids != null) {
                        //Load the added quotes
                        for (String conid : conids) {
                            // Each conid is looked up in storage and its record is added as a
                            // quote, in list order.
                            QuotesPageTracker.addQuote(legs, getStorage().findRecord(conid));
                        }
                    }

                    getPages().add(legs);
                }
            };
        }

        @Override
        public Subscription createSubscription() {
            // Uses the exchange stored by createModel, which is null if that method has not run.
            return new ExpandedRowSubscription(this, exchange);
        }
    }
}
