/*
 * Runs the classic symbol search screen over a QueryContractSubscription. onCreateContent builds
 * the views, a tabbed pager and ContractSearchLogic, then lets the base start; after that the
 * subscription calls back. applyScreenState switches between the type-ahead pager and the query
 * result list. showTypeAheadResults rebuilds the pages through ContractSearchLogic, and
 * showQueryResults puts the filtered results into a new QueryContractAdapter. The activity listens
 * to both adapters: a type-ahead page change sets the subscription's pending result, which the
 * next rebuild reads as showAll. SearchState carries the auto-selected flag that onQueryChanged
 * clears and showQueryResults reads.
 */
package atws.activity.selectcontract;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.ComboContract;
import app.contracts.ContractDetailsMessage;
import app.contracts.SecurityType;
import app.contractsearch.ContractSearchPagerAdapter;

import atws.app.R;
import atws.shared.options.OptionsUtils;
import atws.shared.selectcontract.RedirectTarget;
import atws.ui.AsciiEditText;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import contract.ContractMessage;
import contract.ContractSection;
import contract.ContractSelector;
import contract.OptionsWizardMode;

import control.Control;
import control.Record;

import java.util.List;
import java.util.Map;

/**
 * The classic contract search: type-ahead results while the user types, by security type, and the
 * full results of a query sent with the search key; a picked contract opens its details (or goes
 * back to the screen that asked for it).
 */
public class QueryContractActivity extends BaseQueryContractActivity
        implements ContractSearchLogic.ContentChangeListener, QueryContractAdapter.ContentChangeListener {

    private AsciiEditText m_searchField;
    private View m_progress;
    private View m_noResults;
    private TabLayout m_tabs;
    private ViewPager2 m_typeAheadPager;
    private RecyclerView m_queryResultList;
    private ContractSearchPagerAdapter m_pagerAdapter;
    private ContractSearchLogic m_searchLogic;
    private QueryContractAdapter m_queryAdapter;
    /**
     * Final and shared through getSearchState; showQueryResults hides the list while its flag is
     * set.
     */
    private final SearchState m_searchState = new SearchState();

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.query_contract_search);
        m_searchField = findViewById(R.id.EditTextContractSelect);
        m_progress = findViewById(R.id.type_ahead_loading);
        m_noResults = findViewById(R.id.type_ahead_no_results);
        m_tabs = findViewById(R.id.type_ahead_tabs);
        m_typeAheadPager = findViewById(R.id.type_ahead_pager);
        m_queryResultList = findViewById(R.id.query_result_list);
        m_queryResultList.setLayoutManager(new LinearLayoutManager(this));
        m_pagerAdapter = new ContractSearchPagerAdapter();
        m_typeAheadPager.setAdapter(m_pagerAdapter);
        // Tab titles come from the pager adapter, so rebuilt pages get matching tab titles.
        new TabLayoutMediator(m_tabs, m_typeAheadPager, (tab, position) -> tab.setText(m_pagerAdapter.getPageTitle(position))).attach();
        m_searchLogic = new ContractSearchLogic(this, m_pagerAdapter, this);
        // the views exist before the base reads the intent, which may start the first query
        super.onCreateContent(savedInstanceState);
        String title = getActivityTitle();
        if (title != null) {
            setTitle(title);
        }
        m_searchField.requestFocus();
    }

    @Override
    public EditText getSearchField() {
        return m_searchField;
    }

    @Override
    public String getSearchTag() {
        return getIntent().getStringExtra("atws.selectcontract.required_derivative_sec_type");
    }

    @Override
    public String subscriptionName() {
        return "QueryContractActivity";
    }

    public SearchState getSearchState() {
        return m_searchState;
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (m_progress != null) {
            m_progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The search key sends the whole text as a query; its results come as cards. */
    @Override
    public void onQueryChanged() {
        // Example: "  AAPL " is sent as "AAPL". Text that is empty or only spaces sends nothing
        // and leaves the screen as it is.
        String text = m_searchField.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // A new query starts with the flag off, so its results are shown normally unless something
        // sets it again.
        m_searchState.setAutoSelected(false);
        setProgressVisible(true);
        // Company names are searched too only when the authorization store allows it; otherwise
        // the query matches symbols alone.
        ContractMessage.SearchBy searchBy = Control.getInstance().getAuthStore().allowCompanySearch()
                ? ContractMessage.SearchBy.SYMBOL_AND_COMPANY : ContractMessage.SearchBy.SYMBOL;
        startContractSearch(text, searchBy, null, null);
    }

    @Override
    public void onQueryTextChanged(Editable s) {
        // the results on screen no longer match the text
        m_noResults.setVisibility(View.GONE);
    }

    @Override
    public void applyScreenState(QueryContractSubscription.ScreenState state) {
        boolean typeAhead = state == QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH;
        boolean query = state == QueryContractSubscription.ScreenState.QUERY_RESULT;
        m_typeAheadPager.setVisibility(typeAhead ? View.VISIBLE : View.GONE);
        // Tabs show only in the type-ahead state with more than one page, that is, the all-results
        // page plus at least one type page.
        m_tabs.setVisibility(typeAhead && m_searchLogic.getPageCount() > 1 ? View.VISIBLE : View.GONE);
        m_queryResultList.setVisibility(query ? View.VISIBLE : View.GONE);
        // In any other state both result views are hidden, along with the no-results message and
        // the progress.
        if (!typeAhead && !query) {
            m_noResults.setVisibility(View.GONE);
            setProgressVisible(false);
        }
    }

    @Override
    public void onSearchTypeChanged(ContractMessage.SearchType searchType) {
        m_noResults.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTypeAheadResults(List<Integer> selectedRecords, List<ContractDetailsMessage> data, Map<String, List> searchResult,
                                     RedirectTarget redirectTarget) {
        // A null result empties the pages and returns; the tabs and the no-results message keep
        // their last state.
        if (data == null) {
            m_searchLogic.clear();
            return;
        }
        QueryContractSubscription subscription = getSubscription();
        List messages = filterContracts(data);
        // showCvi is off when the pick returns to the caller. showAll is on only when the pending
        // result is exactly Boolean.TRUE, so null counts as off.
        m_searchLogic.showResults(messages, subscription.getSecTypeInfos(), subscription.getSearchQuery(),
                buildHighlightPattern(subscription.getSearchQuery()), !isReturnToParent(), Boolean.TRUE.equals(subscription.getPendingResult()), subscription);
        // Example: results of two reported security types make three pages, so the tabs show; with
        // a single reported type only the all-results page exists.
        m_tabs.setVisibility(m_searchLogic.getPageCount() > 1 ? View.VISIBLE : View.GONE);
        // Checked after filtering, so results whose security types the intent excludes count as no
        // results.
        m_noResults.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showQueryResults(List<ContractDetailsMessage> data, String symbol, int mktDepRequestId) {
        if (data == null) {
            // A null result removes the list's adapter, but m_queryAdapter still holds the last
            // one.
            m_queryResultList.setAdapter(null);
            return;
        }
        List messages = filterContracts(data);
        // a local search (watchlist, portfolio, calendar) heads the results with its own row when the query matches there
        LightweightSearcher.SearchMode mode = (LightweightSearcher.SearchMode) getIntent().getSerializableExtra("atws.selectcontract.local_search_mode");
        // An array lets the lambda write the flag. The flag is read right after search returns, so
        // only a callback made during search can add the header.
        boolean[] local = {false};
        if (mode != null) {
            new LightweightSearcher(hasResults -> local[0] = hasResults).search(mode, symbol);
        }
        String header = local[0] ? getIntent().getStringExtra("atws.selectcontract.local_search_text") : null;
        // A new adapter per result set; the header text and the calendar flag follow the local
        // search mode.
        m_queryAdapter = new QueryContractAdapter(this, header, mode == LightweightSearcher.SearchMode.CALENDAR, symbol, !isReturnToParent(), false, this, OptionsWizardMode.DO_NOT_ADD);
        m_queryResultList.setAdapter(m_queryAdapter);
        m_queryAdapter.setItems(messages);
        m_noResults.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        if (m_searchState.isAutoSelected()) {
            // the only result is being opened by itself
            m_queryResultList.setVisibility(View.GONE);
            setProgressVisible(true);
        }
    }

    @Override
    public void resetSearchUi() {
        setProgressVisible(false);
        // Once any query result list has been built, m_queryAdapter stays non-null. So the toast
        // appears only while there are no pages and no query adapter has been made yet.
        if (m_searchLogic.getPageCount() == 0 && m_queryAdapter == null) {
            showToastOnUiThread(getString(R.string.QUOTES_MSG_1));
        }
    }

    /** "Show all" on a type-ahead page keeps every result in view for this search. */
    @Override
    public void onContentChanged() {
        // The next page rebuild in showTypeAheadResults passes this value as showAll.
        getSubscription().setPendingResult(Boolean.TRUE);
    }

    public void onSearchContentChanged(String query, int[] selectedPositions) {
        searchWithConids(query, selectedPositions);
    }

    public void onContractSelected(ContractDetailsMessage message, ContractSection section, ContractSelector.QuickAddToWatchlist quickAdd) {
        addToWatchlist(message, section, quickAdd);
    }

    public void openContract(ContractDetailsMessage message, ContractSection section, ContractSelector.QuickAddToWatchlist quickAdd) {
        // A section typed as a bag whose type code is an option or futures option stands for an
        // option chain rather than a single contract.
        if (SecurityType.isBag(SecurityType.fromCode(section.getTypeKey())) && SecurityType.isOptionOrFop(section.getTypeCode())) {
            // an option chain entry (a combo section of options) opens the chain of its contract
            String conidEx = section.getTypeId() + "@" + message.getFullExchange();
            // The record is looked up only when the dialog's callback runs, and the chain opens
            // from it.
            getSubscription().showSearchDialog(this, conidEx, section.getTypeCode(), () -> OptionsUtils.openOptionChain(Control.getInstance().getRecordByConid(conidEx), this, getLogger()));
            return;
        }
        addToWatchlist(message, section, quickAdd);
    }

    public void openContractSelector(ContractDetailsMessage message, ContractSection section, ContractSelector.QuickAddToWatchlist quickAdd) {
        getSubscription().openSelector(quickAdd, message, section, this);
    }

    /** A local match row: the contract is opened by its key. */
    public void openContractKey(String contractKey) {
        selectContract(Control.getInstance().getRecord(new ComboContract(contractKey)));
    }

    public void searchSymbol(String symbol) {
        // The text goes back with RESULT_OK under the same extra key that supplies the local
        // header text, and the screen closes without searching.
        if (getIntent().hasExtra("atws.selectcontract.local_search_mode")) {
            // the local search's row: the screen that asked searches its own rows for the text
            setResult(RESULT_OK, new Intent().putExtra("atws.selectcontract.local_search_text", symbol));
            finish();
            return;
        }
        // Otherwise the text replaces the field, the cursor moves to its end, and the query runs
        // as if the search key had been pressed.
        m_searchField.setText(symbol);
        m_searchField.setSelection(m_searchField.length());
        onQueryChanged();
    }

    public void selectContract(Record record) {
        openContractWithTarget(ContractSelectedParcelable.fromRecord(record), null);
    }

    public static class SearchState {
        private boolean m_autoSelected;

        public boolean isAutoSelected() {
            return m_autoSelected;
        }

        public void setAutoSelected(boolean autoSelected) {
            m_autoSelected = autoSelected;
        }
    }
}
