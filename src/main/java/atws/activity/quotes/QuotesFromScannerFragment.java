/*
 * Quotes fragment that shows a scanner's results. It uses ScannerDataSource as its model and
 * ScannerColumnFilter as its adapter. In read-only auth mode, clicks on selectable rows are
 * ignored. onViewReady shows the scanner panel and wires two buttons. One saves the current page
 * as a watchlist and reports the outcome in a snackbar. The other passes the scanner extras from
 * QuotesFromScannerActivity.buildIntent, read back from the arguments, to
 * ScannerDataSource.addToMonitor. showSnackbar posts to the UI thread and falls back to a Toast on
 * the current activity when there is no coordinator view. Pages are never rebuilt.
 */
package atws.activity.quotes;

import resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import app.model.ColumnItem;

import app.nav.ActivityDialogs;

import app.quote.QuotePersistentItem;

import app.quotes2.QuotePage;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesTableRow;

import quotes.QuotesAdapter;
import app.quotes.QuotesDataSource;
import app.quotes.QuotesSubscription;
import quotes.ScannerDataSource;

import app.contract.selection.ContractSelectedParcelable;

import app.strings.LocalizedStrings;

import utils.StringCallback;

public class QuotesFromScannerFragment extends QuotesSearchFragment {

    @Override
    public QuotesAdapter buildRequest(QuotePage quotePage, boolean pagerView) {
        // This fragment is passed as the outer instance and again as the host, and dataSource
        // serves as the TableStyle listener.
        return new ScannerColumnFilter(this, this, quotePage, pagerView, dataSource, getDataModel(), getQuotesPageName());
    }

    @Override
    public void onRowClicked(int id, RecyclerView.Adapter a) {
        ColumnItem rec = (QuotesTableRow) ((QuotesAdapter) a).getRow(id);
        // This is the same check that QuotesSearchFragment.onRowClicked repeats after super is
        // called here.
        boolean isReadOnlyNonViewable = Control.getInstance().getAuthStore().isReadOnly() && rec.isSelectable();
        if (isReadOnlyNonViewable) {
            return;
        }
        super.onRowClicked(id, a);
    }

    @Override
    public void onViewReady(View rootView, Bundle savedInstanceState) {
        super.onViewReady(rootView, savedInstanceState);
        // The scanner panel is forced visible; the two buttons below are optional in the layout
        // and are wired only if found.
        BaseUIUtil.setVisibleOrGone(rootView.findViewById(R.id.runned_scanner_panel), true);
        View saveSave = rootView.findViewById(R.id.save_symbols);
        if (saveSave != null) {
            saveSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callbacks may call showSnackbar from any thread, because it posts its
                    // work to the UI thread.
                    QuotesPageTracker.storeWatchlist(getHostFragment().getCurrentPage(), new StringCallback() {
                        @Override
                        public void onError2(String errorMessage) {
                            showSnackbar(errorMessage, false);
                        }

                        @Override
                        public void onResult(Object res) {
                            // The result is cast to String and used as the page name in the
                            // added-as-watchlist message.
                            showAddedWatchlist((String) res);
                        }

                        public void showAddedWatchlist(String pageName) {
                            showSnackbar(LocalizedStrings.replacePlaceholder(StringResources.getString(R.string.SCREENER_ADDED_AS_WATCHLIST), pageName), true);
                        }
                    });
                }
            });
        }

        View addToMonitor = rootView.findViewById(R.id.add_to_monitor);
        if (addToMonitor != null) {
            addToMonitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keys match those written by QuotesFromScannerActivity.buildIntent;
                    // missing booleans read as false and missing strings as null.
                    BaseBundle args = getArguments();
                    String scannerId = args.getString("atws.activity.QuotesFromScannerActivity.scannerId");
                    String pageName = args.getString("atws.quotes.pageName");
                    boolean isScannerReadOnly = args.getBoolean("atws.activity.QuotesFromScannerActivity.scannerReadOnly");
                    boolean collapseOnDone = args.getBoolean("atws.intent.collapse.stack.on.done");
                    QuotesSubscription model = getDataModel();
                    // Nothing happens when the model is not a ScannerDataSource.
                    if (model instanceof ScannerDataSource)
                        ((ScannerDataSource) model).addToMonitor(scannerId, pageName, isScannerReadOnly, collapseOnDone);
                }
            });
        }
    }

    @Override
    public void rebuildPages(boolean forceRebuild) {
    }

    @Override
    public QuotesDataSource createModel(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        // Arguments are applied to the model right after construction, before it is returned.
        QuotesDataSource model = new ScannerDataSource(subscriptionKey, getQuotesPageName());
        model.initFromArguments(getArguments());
        return model;
    }

    public void showSnackbar(final String message, final boolean longLength) {
        BaseUIUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity3();
                View snackbarAnchor = null;
                // Anchors on R.id.coordinator; QuotesActivity sets a coordinator layout container
                // for this.
                if (activity != null) {
                    snackbarAnchor = activity.findViewById(R.id.coordinator);
                }

                if (snackbarAnchor != null) {
                    BaseUIUtil.showMessageSnackbar(activity, snackbarAnchor, message, longLength);
                } else if (ActivityDialogs.getCurrentActivity() != null) {
                    Toast.makeText(ActivityDialogs.getCurrentActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public String getSubscriptionName() {
        return "QuotesFromScannerFragment";
    }

    @Override
    public Intent buildContractDetailsIntent(QuotePersistentItem currentContract, Record quote, ContractSelectedParcelable[] currentContracts, boolean openView) {
        Intent resIntent = super.buildContractDetailsIntent(currentContract, quote, currentContracts, openView);
        // Adds the transparent flag to whatever intent the base class built.
        resIntent.putExtra("atws.activity.transparent", true);
        return resIntent;
    }
}
