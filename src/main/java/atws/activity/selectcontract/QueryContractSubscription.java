package atws.activity.selectcontract;

import app.attrs.SubscriptionMgr;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import app.contract.selection.ContractSelectedParcelable;
import app.contract.selection.ContractSelectorCache;
import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.ContractDetailsMessage;
import app.contracts.ContractOpener;
import app.contracts.ContractSearchResult;
import app.contracts.DetailsListener;
import app.contracts.RequestBuilder;
import app.logging.StringUtils;
import app.quote.QuotePersistentItem;

import androidx.fragment.app.FragmentActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.util.ActivityRequestCodes;

import contract.ContractMessage;
import contract.ContractSection;
import contract.ContractSelector;
import contract.TypeGroupSection;

import control.Control;
import control.Record;

import selection.EventContractLookup;

import utils.PipeVector;
import utils.StringCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a contract search screen: the symbol search ("f") with its results, and the
 * selection of one contract from a result, which loads its details ("g") before the contract is
 * opened. A contract selection screen started from the search shares this subscription (same key).
 */
public class QueryContractSubscription extends BaseSubscription {

    public enum ScreenState {
        UNSPECIFIED,
        RECENT_SEARCH,
        TYPE_AHEAD_SEARCH,
        QUERY_RESULT
    }

    private final SearchSelector m_selector = new SearchSelector();
    private final ProgressState m_progress = new ProgressState();
    private final MessageState m_message = new MessageState();
    /** Selected (expanded) rows of the result lists, by tab name; null names the single list. */
    private final Map<String, int[]> m_selectedPositions = new HashMap<>();
    private List m_table;
    private List m_secTypeInfos = new ArrayList();
    private String m_searchQuery;
    private ContractMessage.SearchType m_searchType;
    private String m_pendingRequestId;
    /** Whether the user asked to see every result of the last search; null until asked. */
    private Boolean m_pendingResult;
    private boolean m_launched;
    private boolean m_newTask = true;
    private ContractSelectedParcelable m_pendingSelection;

    public QueryContractSubscription(SubscriptionKey key) {
        super(key);
        // stored under the search's key, where the contract selection screen opened from the search finds it
        SubscriptionMgr.setSubscription(this);
    }

    /** Marks whether a contract was already opened from the current selection. */
    public QueryContractSubscription withLaunched(boolean launched) {
        m_launched = launched;
        return this;
    }

    /** With a new task each search drops the results of the previous one before it is sent. */
    public QueryContractSubscription withNewTask(boolean newTask) {
        m_newTask = newTask;
        return this;
    }

    public List getTable() {
        return m_table;
    }

    public List getSecTypeInfos() {
        return m_secTypeInfos;
    }

    public String getSearchQuery() {
        return m_searchQuery;
    }

    public ContractMessage.SearchType getSearchType() {
        return m_searchType;
    }

    public Boolean getPendingResult() {
        return m_pendingResult;
    }

    public void setPendingResult(Boolean showAll) {
        m_pendingResult = showAll;
    }

    public ContractSelectorCache getContractSelector() {
        return m_selector;
    }

    public void setConids(String searchTab, int[] positions) {
        m_selectedPositions.put(searchTab, positions);
    }

    public int[] getConids(String searchTab) {
        return m_selectedPositions.get(searchTab);
    }

    public void startSearch(String symbol, ContractMessage.SearchBy searchBy, String secType, ContractMessage.SearchType searchType,
                            String requiredSecType, String parentConid, String extraFields) {
        m_searchQuery = symbol;
        m_searchType = searchType;
        m_pendingResult = null;
        m_selectedPositions.clear();
        if (m_newTask) {
            m_table = null;
            m_secTypeInfos = new ArrayList();
        }
        // the reply can reach onSearchResult (dispatcher thread) before the send returns the request's id
        m_pendingRequestId = symbol;
        m_pendingRequestId = m_selector.searchContractsWithCallback(symbol, searchBy, secType, searchType, requiredSecType, parentConid, extraFields);
    }

    /** Responses of requests sent before this call are dropped. */
    public void clearPendingRequests() {
        m_pendingRequestId = null;
        m_progress.hide();
    }

    public void showProgress() {
        Activity activity = getActivity();
        if (activity instanceof BaseSelectContractActivity) {
            runOnUiThread(() -> ((BaseSelectContractActivity) activity).setProgressVisible(true));
        } else {
            m_progress.show();
        }
    }

    /**
     * The user picked one section of a search result. The family of a fund-family search was already
     * sent with the search itself, so the selection needs only the result and its section.
     */
    public void selectRecord(ContractSelector.QuickAddToWatchlist quickAdd, ContractDetailsMessage message, ContractSection section,
                             BaseSelectContractActivity activity, String fundFamilyConid) {
        attachActivity(activity);
        m_launched = false;
        m_selector.startSelection(message, section, quickAdd);
    }

    /** Opens the contract selection screen for the section, whatever the section still needs. */
    public void openSelector(ContractSelector.QuickAddToWatchlist quickAdd, ContractDetailsMessage message, ContractSection section,
                             BaseSelectContractActivity activity) {
        attachActivity(activity);
        m_launched = false;
        m_selector.initialize(message, section, true, quickAdd);
        m_selector.onWatchlistRequired(quickAdd);
    }

    /** Opens the book trader for the chosen contract once its details tell that it can trade there. */
    public void selectContract(final Intent intent, ContractSelectedParcelable selected) {
        final ComboContract contract = selected.getContract();
        final Record record = Control.getInstance().getRecord(contract);
        m_progress.show();
        record.loadDetails(new DetailsListener() {
            @Override
            public void onReply(ContractDetails details) {
                m_progress.hide();
                finishBookTrader(intent, !contract.hasLegs());
            }

            @Override
            public void onText(String message) {
                m_progress.hide();
                logger().log(".selectContract details failed: " + message, true);
                finishBookTrader(intent, false);
            }
        }, null);
    }

    private void finishBookTrader(Intent intent, boolean supported) {
        runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity instanceof BaseSelectContractActivity) {
                ((BaseSelectContractActivity) activity).finishWithAlraFenOption(intent, supported);
            }
        });
    }

    /** Looks up the contract that represents the event underlying; the callback gets an EventContractLookup.Result. */
    public void showAppDialog(Activity activity, int conid, final StringCallback callback) {
        m_progress.show();
        EventContractLookup.lookup(activity, conid, new StringCallback() {
            @Override
            public void onResult(Object result) {
                m_progress.hide();
                callback.onResult(result);
            }

            @Override
            public void onError2(String error) {
                m_progress.hide();
                callback.onError2(error);
            }
        });
    }

    /**
     * The details screen is opened once the contract's details are known (at once when the record
     * has them, else after they are loaded, or failed to load) and its record is quoted.
     */
    public void showSearchDialog(Activity activity, String conidEx, String secType, final Runnable openContract) {
        Record record = Control.getInstance().getRecordByConid(conidEx);
        // the classic screens read the record's quote (the chart its chart configuration): ContractOpener waits for it
        final Runnable openDetails = ContractOpener.IMPACT_ENABLED ? openContract : () -> new ContractOpener().openClassicRecord(record, new StateBoundSubscription(getKey()) { }.new ProgressState(),
                (FragmentActivity) activity, new QuotePersistentItem.Builder(new ComboContract(conidEx)).withSecType(secType), () -> runOnUiThread(openContract), null, false, true);
        if (record.getContractDetails() != null) {
            openDetails.run();
            return;
        }
        m_progress.show();
        record.loadDetails(new DetailsListener() {
            @Override
            public void onReply(ContractDetails details) {
                m_progress.hide();
                runOnUiThread(openDetails);
            }

            @Override
            public void onText(String message) {
                m_progress.hide();
                logger().log(".showSearchDialog details of " + secType + " " + conidEx + " failed: " + message, true);
                runOnUiThread(openDetails);
            }
        }, null);
    }

    /** True when a selection screen completed a contract that the search screen has yet to open. */
    public boolean isFinishPending() {
        return m_pendingSelection != null;
    }

    public void finishIfPending(BaseSelectContractActivity activity) {
        ContractSelectedParcelable selection = m_pendingSelection;
        m_pendingSelection = null;
        if (selection != null) {
            activity.openContractWithTarget(selection, null);
        }
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
        clearPendingRequests();
    }

    @Override
    public String getSubscriptionName() {
        return "QueryContractSubscription";
    }

    private void onSearchResult(final String text, ContractSearchResult result) {
        if (m_pendingRequestId == null || !StringUtils.areEqual(text, m_searchQuery)) {
            logger().log(".onSearchResult dropped for '" + text + "'", true);
            return;
        }
        final List contracts = new ArrayList();
        for (Object entry : result.getEntries()) {
            if (entry instanceof ContractDetailsMessage) {
                contracts.add(entry);
            }
        }
        m_table = contracts;
        m_secTypeInfos = result.getSecTypeInfos();
        final ContractMessage.SearchType searchType = m_searchType;
        runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity instanceof BaseSelectContractActivity) {
                BaseSelectContractActivity act = (BaseSelectContractActivity) activity;
                act.setProgressVisible(false);
                act.updateSearchState(contracts, contracts, text, 0, searchType, contracts, null, null);
                if (contracts.isEmpty()) {
                    act.onSearchTypeChanged(searchType);
                }
            }
        });
    }

    private void onSearchError(final String text, final String message) {
        if (m_pendingRequestId == null || !StringUtils.areEqual(text, m_searchQuery)) {
            return;
        }
        m_table = new ArrayList();
        m_message.show(message, Toast.LENGTH_LONG);
        final ContractMessage.SearchType searchType = m_searchType;
        runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity instanceof BaseSelectContractActivity) {
                BaseSelectContractActivity act = (BaseSelectContractActivity) activity;
                act.setProgressVisible(false);
                act.onSearchTypeChanged(searchType);
                act.resetSearchUi();
            }
        });
    }

    private void onSelectionComplete() {
        m_progress.hide();
        Record record = Control.getInstance().getRecordByConid(m_selector.resolveCode());
        final ContractSelectedParcelable selection = ContractSelectedParcelable.fromRecord(record);
        ContractDetails details = m_selector.getPendingCommand();
        if (details != null && StringUtils.isNotEmpty(details.chartSource)) {
            // the fresh record has no security type yet: the selector's details reply carries it (as its chart source)
            selection.getQuoteItem().setSecType(details.chartSource);
        }
        runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity instanceof BaseSelectContractActivity) {
                if (!m_launched) {
                    m_launched = true;
                    ((BaseSelectContractActivity) activity).openContractWithTarget(selection, null);
                }
            } else {
                // the selection screen closes and the search screen opens the contract on its return
                m_pendingSelection = selection;
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /** The selector of this search; its callbacks go to the screen bound to the subscription. */
    private class SearchSelector extends ContractSelectorCache {

        @Override
        public boolean needsExtraInput() {
            return MANDATORY_STATES.contains(searchType) && contractFilter == null;
        }

        @Override
        public void onContractResult(String textFilter, ContractSearchResult contracts) {
            onSearchResult(textFilter, contracts);
        }

        @Override
        public void onSearchFailed(String criteria, String message) {
            onSearchError(criteria, message);
        }

        @Override
        public void onWatchlistRequired(final ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
            runOnUiThread(() -> {
                Activity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, ContractSelectActivity.class);
                    intent.putExtra("atws.intent.counter", activity.getIntent().getIntExtra("atws.intent.counter", -1));
                    intent.putExtra("atws.selectcontract.quick_add_to_watchlist", quickAddToWatchlist);
                    // its return (cancelled) has the search open the contract that it completed (BaseSelectContractActivity)
                    activity.startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
                }
            });
        }

        @Override
        public void onAddToWatchlist(ContractDetails details, final ContractSelector.QuickAddToWatchlist add) {
            final List items = Collections.singletonList(new QuotePersistentItem(new ComboContract(resolveCode())));
            runOnUiThread(() -> {
                Activity activity = getActivity();
                if (activity instanceof BaseSelectContractActivity) {
                    ((BaseSelectContractActivity) activity).showAddToWatchlist(items, add);
                }
            });
        }

        @Override
        public void onComplete() {
            onSelectionComplete();
        }

        @Override
        public void onWatchlistError(String message) {
            m_progress.hide();
            m_message.show(message, Toast.LENGTH_LONG);
        }

        @Override
        public void onMassContracts(RequestBuilder request, TypeGroupSection message) {
            contractsLoaded(message);
            putEntry(request, new SelectionEntry(message.getItems(), null));
            evictIfOversized();
            final PipeVector items = message.getItems();
            runOnUiThread(() -> {
                Activity activity = getActivity();
                if (activity instanceof ContractSelectActivity) {
                    ((ContractSelectActivity) activity).updateGroupSpinner(groupWrappers(items));
                }
            });
        }

        @Override
        public void onMassContractsFailed(String message) {
            m_message.show(message, Toast.LENGTH_LONG);
        }

        @Override
        public void onStrikesUpdated(String expiry, String right, PipeVector calls, PipeVector puts) {
            putEntry(new RequestBuilder().setSymbol(getSymbol()).setExpiry(expiry), new SelectionEntry(calls, puts));
            strikesLoaded(right, calls, puts);
            runOnUiThread(() -> {
                Activity activity = getActivity();
                if (activity instanceof ContractSelectActivity) {
                    ((ContractSelectActivity) activity).refreshSpinners();
                }
            });
        }

        @Override
        public void onStrikesFailed(String message) {
            m_message.show(message, Toast.LENGTH_LONG);
        }

        @Override
        public ContractSelectorCache copy() {
            SearchSelector copy = new SearchSelector();
            copyStateTo(copy);
            return copy;
        }

        @Override
        public void onFiltersUpdated() {
            runOnUiThread(() -> {
                Activity activity = getActivity();
                if (activity instanceof ContractSelectActivity) {
                    ((ContractSelectActivity) activity).refreshSpinners();
                }
            });
        }

        @Override
        public void onFiltersFailed(String message) {
            m_message.show(message, Toast.LENGTH_LONG);
        }
    }
}
