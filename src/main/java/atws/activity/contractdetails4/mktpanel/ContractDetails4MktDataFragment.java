/*
 * Shows a contract's market data as a horizontal grid of columns, with a tab bar that switches the
 * grid between the contract itself (tab 0) and its underlying (tab 1), plus a funding-rate row and
 * an underlying bid/ask panel. The nested subscription holds the state kept across fragment binds:
 * the underlying's security type and market-data flags, a binder for the underlying record, and a
 * main-thread timer that redraws the funding rate every second while it is visible. Record updates
 * enter through updateRecordView, which lets the subscription detect an underlying type change,
 * refreshes the adapter, and for the section's own record updates the tabs, underlying section and
 * funding rate. onViewReady must run before any grid or funding-rate update, because those read
 * tabLayout and the grid's layout manager.
 */
package atws.activity.contractdetails4.mktpanel;

import app.logging.StringUtils;

import app.contracts.SecurityType;
import app.contracts.ContractDetails;

import app.nav.AppFacade;

import app.sydalio.SydaLioAdapter;
import sydalio.ColumnSpacingDecoration;

import app.impact.icons.FlagSet;

import app.quote.QuotePersistentItem;

import app.contract.selection.ContractSelectedParcelable;

import resources.StringResources;

import portfolio.PartitionFlags;

import contractdetails4.section.ContractDetails4SectionSubscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.ContractDetails4Fragment;
import atws.activity.contractdetails4.FragmentRecordBinder;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.UnderlyingBidAskPanel;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;
import atws.shared.util.RecordUiUtils;

import column.WebAppColumnsDescriptorWrapper;

import com.google.android.material.tabs.TabLayout;

import control.Control;
import control.FixTagChangesSet;
import control.Record;

import java.util.List;

import org.json.JSONException;

import utils.CommonUtils2;

/**
 * Contract details 4 Market data fragment.
 */
public class ContractDetails4MktDataFragment extends ContractDetails4BaseFragment<ContractDetails4MktDataFragment.ContractDetails4MktDataFragmentSubscription> {

    /**
     * Horizontal grid of market-data cells; set up in onViewReady and nulled in clearRootView
     * after its adapter is detached.
     */
    private RecyclerView marketDataList;
    /**
     * Created only when WebAppColumnsDescriptorWrapper supports the contract's security type;
     * otherwise it stays null, the grid gets no adapter and updateMarketDataGrid changes nothing.
     */
    private SydaLioAdapter adapter;
    private TabLayout tabLayout;
    /**
     * Looked up only in updateUnderlyingSection, the first time the underlying bid/ask panel is
     * built; until then it is null.
     */
    private View underlyingSubPricePanel;
    /**
     * Built once, on the first updateUnderlyingSection call that finds a root view; afterwards
     * updateRecordView passes it every update that is not for the section's own record.
     */
    private UnderlyingBidAskPanel underlyingPricePanel;
    
    /**
     * The three funding-rate views are found in onViewReady and nulled in clearRootView;
     * updateFundingRateView does nothing while any of them is null.
     */
    private ViewGroup fundingRateContainer;
    private TextView fundingRateValueView;
    private TextView fundingRateAdjustmentTimeView;
    
    /**
     * Optional; run whenever the adapter asks for a refresh, and skipped while null.
     */
    private Runnable refreshCallback;

    public void setRefreshCallback(Runnable refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    /**
     * Keeps state that outlives a single bound view: the underlying's type and flags, the
     * underlying binder, and the funding-rate timer.
     */
    public static class ContractDetails4MktDataFragmentSubscription extends ContractDetails4SectionSubscription {
    
        /**
         * Flag source for the underlying binder: portfolio flags are always a new empty
         * PartitionFlags, and market flags are read from mktDataFlags on each call, so a later
         * reassignment of that field is picked up without a new provider.
         */
        private final FragmentRecordBinder.FlagProvider flagsProvider = new FragmentRecordBinder.FlagProvider() {
                @Override
                public PartitionFlags getPortfolioFlags() {
                    return new PartitionFlags();
                }
            
                @Override
                public FlagSet getMarketFlags() {
                    return getUnderlyingMktDataFlags();
                }
            };
    
        private FlagSet getUnderlyingMktDataFlags() {
            return mktDataFlags;
        }
    
        /**
         * Flags for the current MarketData layout
         * It must be updated in case underlying record changes.
         */
        private FlagSet mktDataFlags = new FlagSet();

        /**
         * To detect underlying record change event
         */
        private SecurityType underlyingType = null;
    
        /**
         * Binder for the underlying record, made on the first detected underlying type change; it
         * registers on section resume, unregisters on pause, and follows the host through bind and
         * unbind.
         */
        private FragmentRecordBinder fundingRateLogic;
    
        /**
         * Used both as the delay before the first tick and as the gap between later ticks.
         */
        private static final Long DEFAULT_REFRESH_INTERVAL_MS = 1000L;
        
        /**
         * Bound to the main looper so refreshTask, which writes to views, runs on the UI thread.
         */
        private final Handler handler3 = new Handler(Looper.getMainLooper());
    
        /**
         * Reposts itself after every run and keeps ticking until stopRefreshing removes it. When
         * the host is detached, it stops without touching any view.
         */
        private final Runnable refreshTask = new Runnable() {
                @Override
                public void run() {
                    BaseFragmentHost fragment = getHostFragment();
                    if (fragment == null) {
                        refreshScheduled = false;
                        return;
                    }
                    ((ContractDetails4MktDataFragment) fragment).refreshFundingRate();
                    if (refreshScheduled) {
                        getHandler(ContractDetails4MktDataFragmentSubscription.this).postDelayed(this, getRefreshIntervalMs());
                    }
                }
            };
    
        /**
         * Loop flag. startRefreshing does nothing while it is true; onSectionPause removes the
         * pending task but leaves it true, which is how onSectionResume knows to post the task
         * again.
         */
        private boolean refreshScheduled = false;
        
        public ContractDetails4MktDataFragmentSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic cdLogic, ContractDetailsViewModel cdVM, ContractDetails4SectionDescriptor sectionDescriptor) {
            super(key, cdLogic, cdVM, sectionDescriptor);
        }
    
        /**
         * Treats the record's description string as the underlying conid; an empty description
         * gives null without a lookup, and callers still null-check the looked-up result.
         */
        public Record getUnderlyingRecord(Record record) {
            String conid = RecordUiUtils.getRecordDescription(record);
            if (StringUtils.isEmpty(conid)) {
                return null;
            }
            return Control.getInstance().getRecordByConid(conid);
        }

        /**
         * Rebuilds mktDataFlags only when the underlying is found, but always calls
         * refreshSectionFlags. It does not touch underlyingType, so a later
         * onUnderlyingRecordChanged still compares against the last type it saw.
         */
        public void updateUnderlyingRecord(Record record) {
            Record underlyingRecord = getUnderlyingRecord(record);
            if (underlyingRecord != null) {
                mktDataFlags = buildMktDataFlags(underlyingRecord.getSecType());
            }
            refreshSectionFlags();
        }
    
        /**
         * The guard keeps a second call from posting a second copy of the task; the first tick
         * comes one interval (1000 ms) later.
         */
        public void startRefreshing() {
            if (refreshScheduled) return;
        
            refreshScheduled = true;
            handler3.postDelayed(refreshTask, DEFAULT_REFRESH_INTERVAL_MS);
        }
    
        /**
         * Clears the flag before removing the pending task, so a tick already running will not
         * repost itself.
         */
        public void stopRefreshing() {
            refreshScheduled = false;
            handler3.removeCallbacks(refreshTask);
        }
    
        /**
         * Static accessors let the anonymous refreshTask reach the handler and interval.
         */
        private static Handler getHandler(ContractDetails4MktDataFragmentSubscription subscription) {
            return subscription.handler3;
        }
    
        private static Long getRefreshIntervalMs() {
            return DEFAULT_REFRESH_INTERVAL_MS;
        }
    
        @Override
        public void onFragmentAttach(BaseFragmentHost fragment) {
            super.onFragmentAttach(fragment);
            
            // Any loop from an earlier host is stopped on attach; it starts again only when
            // updateFundingRateView next finds a funding rate to show.
            stopRefreshing();
        }
    
        /**
         * Filter only columns supported by the underlying record
         */
        private FlagSet buildMktDataFlags(String secType) {
            // Starts from the common column ids and adds every column id of the market-data layout
            // for this security type; with no layout for it, only the common ids remain.
            FlagSet flagSet = new FlagSet(RecordUiUtils.COMMON_COLUMN_IDS);
            RowLayout marketDataLayout = LayoutManager.getMarketDataLayout(secType);
            if (marketDataLayout != null) {
                flagSet.addAll(marketDataLayout.getColumnIds());
            }
            return flagSet;
        }
        
        /**
         * Acts only when the underlying's security type differs from the last one seen. Because
         * underlyingType starts null, the first call that finds an underlying with a non-null type
         * always goes through: it rebuilds the flags and creates the binder. Later, for example a
         * change from one type to another, rebuilds the flags and reRegisters the existing binder,
         * which keeps the record it was created with; an unchanged type returns at once.
         */
        public void onUnderlyingRecordChanged(Record record) {
            Record underlyingRecord = getUnderlyingRecord(record);
            if (underlyingRecord == null) return;
        
            String underlyingSecType = underlyingRecord.getSecType();
            SecurityType newUnderlyingType = SecurityType.fromCode(underlyingSecType);
            if (underlyingType == newUnderlyingType) return;
        
            underlyingType = newUnderlyingType;
            mktDataFlags = buildMktDataFlags(underlyingSecType);
        
            if (fundingRateLogic == null) {
                fundingRateLogic = new FragmentRecordBinder(underlyingRecord, flagsProvider);
                // When not yet attached, the binder is registered later by onSectionResume.
                if (isAttached()) {
                    fundingRateLogic.register();
                }
            } else {
                fundingRateLogic.reRegister();
            }
        }
    
        @Override
        public void onFragmentUnbind(BaseFragmentHost fragment) {
            if (fundingRateLogic != null) {
                // Detaches the binder before the base unbind; onFragmentBind mirrors this by
                // attaching it after the base bind.
                fundingRateLogic.clearFragment();
            }
            super.onFragmentUnbind(fragment);
        }
    
        @Override
        public void onFragmentBind(BaseFragmentHost fragment) {
            super.onFragmentBind(fragment);
            if (fundingRateLogic != null) {
                // The cast relies on every bound host being a ContractDetails4Fragment.
                fundingRateLogic.setFragment((ContractDetails4Fragment) fragment);
            }
        }
    
        @Override
        public FragmentRecordBinder createSectionLogic(Record record, FlagSet currentMktFlags, PartitionFlags currentPortFlags) {
            // The returned binder reads both flag sets from the section descriptor and the current
            // contract-details data on every call, so they follow later data changes.
            return new FragmentRecordBinder(record, new FragmentRecordBinder.FlagProvider() {
                @Override
                public PartitionFlags getPortfolioFlags() {
                    return getSectionDescriptor().sectionPartitionFlags(getCdData());
                }
            
                @Override
                public FlagSet getMarketFlags() {
                    return getSectionDescriptor().sectionMktDataFlags(getCdData());
                }
            });
        }
    
        @Override
        public void onSectionResume() {
            if (fundingRateLogic != null) {
                fundingRateLogic.register();
            }
            // Removing before posting keeps exactly one pending copy of the task; the loop then
            // restarts with a full interval.
            if (refreshScheduled) {
                handler3.removeCallbacks(refreshTask);
                handler3.postDelayed(refreshTask, DEFAULT_REFRESH_INTERVAL_MS);
            }
        }
    
        @Override
        public void onSectionPause() {
            if (fundingRateLogic != null) {
                fundingRateLogic.unregister();
            }
            // refreshScheduled is left true on purpose so resume can restart the loop.
            handler3.removeCallbacks(refreshTask);
        }
    
        @Override
        public String getSubscriptionName() {
            return "ContractDetails4MktDataFragmentSubscription";
        }
    }
    
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the base fragment places the returned view.
        return inflater.inflate(R.layout.contract_details_4_mkt_data_panel, container, false);
    }
    
    @Override
    public void clearRootView() {
        if (marketDataList != null) {
            // Detaching the adapter first lets the RecyclerView drop its hold on the adapter
            // before both references are cleared.
            marketDataList.setAdapter(null);
            marketDataList = null;
        }
        fundingRateContainer = null;
        fundingRateValueView = null;
        fundingRateAdjustmentTimeView = null;
        adapter = null;
        tabLayout = null;
        underlyingSubPricePanel = null;
        super.clearRootView();
    }
    
    /**
     * Bundle key for the selected tab index, written in saveState and read back at the end of
     * onViewReady.
     */
    private static final String BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION = "BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION";
    
    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);
        // Needs onViewReady to have run, since tabLayout is read without a null check.
        savedInstanceState.putInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION, tabLayout.getSelectedTabPosition());
    }
    
    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        
        tabLayout = view.findViewById(R.id.under_lying_tab_layout);
        
        ContractDetails4SectionFragLogic cdLogic = getSectionLogic();
        SecurityType contractDetailsSecType = cdLogic.requireContractDetails().getSymbolInfo();
        // Tab 0 is titled with the SPREADS string for a BAG contract and with the security type's
        // resolved name for any other type.
        String mainTabTitle = contractDetailsSecType == SecurityType.BAG ? StringResources.getString(R.string.SPREADS) : contractDetailsSecType.resolveName();
        tabLayout.getTabAt(0).setText(mainTabTitle);
        
        // Without column support the adapter stays null, which the span lookup and
        // updateMarketDataGrid both handle.
        if (WebAppColumnsDescriptorWrapper.supportsColumns(contractDetailsSecType)) {
            adapter = new SydaLioAdapter(requireActivity(), this::onAdapterRequestRefresh);
        }
        
        marketDataList = view.findViewById(R.id.market_data_list);
        
        // requireViewById throws when the id is missing, so the layout must contain all four
        // funding-rate views.
        fundingRateContainer = view.requireViewById(R.id.perpetualCryptoFutureFundingRateContainer);
        fundingRateValueView = view.requireViewById(R.id.tvFundingRateValue);
        fundingRateAdjustmentTimeView = view.requireViewById(R.id.tvFundingRateAdjustmentTime);
        view.requireViewById(R.id.ivFundingRateInfo).setOnClickListener(ContractDetails4MktDataFragment::showFundingRateInfo);
        // First funding-rate draw; tabLayout is already found here, so the tab-0 check in
        // updateFundingRateView works.
        updateFundingRateView(cdLogic.getRecord());
        
        // In a horizontal grid the span count is the number of rows; 4 is a starting value that
        // updateMarketDataGrid replaces.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(marketDataList.getContext(), 4);
        gridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // An item whose view type is Integer.MAX_VALUE takes every row, filling a whole
                // column; any other item takes one cell, and -1 is returned only when there is no
                // adapter.
                return getAdapter(ContractDetails4MktDataFragment.this) != null ? (getAdapter(ContractDetails4MktDataFragment.this).getItemViewType(position) == Integer.MAX_VALUE ? gridLayoutManager.getSpanCount() : 1) : -1;
            }
        });
        
        marketDataList.setLayoutManager(gridLayoutManager);
        if (adapter != null) {
            marketDataList.setAdapter(adapter);
        }
        marketDataList.addItemDecoration(new ColumnSpacingDecoration());
        
        // Initial fill for the default tab; a restored tab below can trigger a second fill through
        // the listener.
        updateMarketDataGrid();
        
        // Captured once; every later tab change redraws the funding rate from this same record.
        final Record initialRecord = cdLogic.getRecord();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the underlying; any other position shows the contract itself.
                boolean isUnderlying = tab.getPosition() == 1;
                BaseUIUtil.setVisibleOrGone(getUnderlyingSubPricePanel(ContractDetails4MktDataFragment.this), isUnderlying);
                refreshMarketDataGridFromFragment(ContractDetails4MktDataFragment.this);
                if (getMarketDataList(ContractDetails4MktDataFragment.this) != null) {
                    getMarketDataList(ContractDetails4MktDataFragment.this).stopScroll();
                    getMarketDataList(ContractDetails4MktDataFragment.this).scrollToPosition(0);
                }
    
                // On the underlying tab the funding row is hidden and the refresh loop stops,
                // because updateFundingRateView shows the row only on tab 0.
                refreshFundingRateFromFragment(ContractDetails4MktDataFragment.this, initialRecord);
                PersistentSettings persistentSettings = UserPersistentStorage.getPersistentSettings();
                if (persistentSettings != null) {
                    // Persisted so updateUnderlyingSection can restore the user's tab choice
                    // later.
                    persistentSettings.setUnderlyingTabSelected(isUnderlying);
                }
            }
    
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            
            }
    
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            
            }
        });
    
        if (savedInstanceState != null) {
            // getInt falls back to 0 when the key is absent; selecting a different tab fires
            // onTabSelected, which redraws the grid for it.
            int position = savedInstanceState.getInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION);
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            tabLayout.selectTab(tab);
        }
    }

    /**
     * Runs the refresh callback when the adapter requests a refresh.
     */
    private void onAdapterRequestRefresh() {
        if (refreshCallback != null) {
            refreshCallback.run();
        }
    }

    static SydaLioAdapter getAdapter(ContractDetails4MktDataFragment fragment) {
        return fragment.adapter;
    }
    
    /**
     * Called by the subscription's timer each second; it always uses the section's current record.
     */
    public void refreshFundingRate() {
        updateFundingRateView(getSectionLogic().getRecord());
    }
    
    static RecyclerView getMarketDataList(ContractDetails4MktDataFragment fragment) {
        return fragment.marketDataList;
    }

    private static void refreshMarketDataGridFromFragment(ContractDetails4MktDataFragment fragment) {
        fragment.updateMarketDataGrid();
    }
    
    static void refreshFundingRateFromFragment(ContractDetails4MktDataFragment fragment, Record record) {
        fragment.updateFundingRateView(record);
    }

    /**
     * Opens the FAQ entry for the perpetual-style futures disclosure tag.
     */
    private static void showFundingRateInfo(View v) {
        LinksUtils2.openFaqForTag("perpetual_style_futures_disclosure", null);
    }
    
    /**
     * Updates column layout based on the selected tab (position 0 stands for self, 1 - for underlying)
     */
    private void updateMarketDataGrid() {
        // Picks the layout key by tab: on tab 1 the underlying's security type, with the
        // underlying record passed to the adapter; otherwise the contract's symbol-info code with
        // the section record. A missing underlying, a missing type, no adapter or no layout leaves
        // the grid as it was.
        Record record = getSectionLogic().getRecord();
        final String key;
        switch (tabLayout.getSelectedTabPosition()) {
            case 1: {
                record = getSubscription().getUnderlyingRecord(record);
                if (record == null) return;
                
                key = record.getSecType();
                if (key == null) return;
                break;
            }
            default: {
                ContractDetails4SectionFragLogic cdLogic = getSectionLogic();
                key = cdLogic.requireContractDetails().getSymbolInfo().getCode();
                break;
            }
        }
        if (adapter != null) {
            RowLayout layout = LayoutManager.getMarketDataLayout(key);
            if (layout == null) return;
            final List<TableColumn> columns = layout.getColumns();
            // On tab 1 the adapter receives the underlying record, not the section record.
            adapter.updateColumns(layout, record);
    
            // The span count is the row count of the horizontal grid. With 1 to 16 columns it is
            // ceil(n / 4), so about four cells per row: 10 columns gives 10 / 4 = 2 plus 1 for the
            // remainder, so 3 rows. With 0 or more than 16 columns it stays at 4 rows and the grid
            // scrolls sideways. The cast relies on the GridLayoutManager set in onViewReady.
            if (columns.size() == 0 || columns.size() > 16) {
                ((GridLayoutManager) marketDataList.getLayoutManager()).setSpanCount(4);
            } else {
                int rows = columns.size() / 4 + ((columns.size() % 4) == 0 ? 0 : 1);
                ((GridLayoutManager) marketDataList.getLayoutManager()).setSpanCount(rows);
            }
        }
    }
    
    static View getUnderlyingSubPricePanel(ContractDetails4MktDataFragment fragment) {
        return fragment.underlyingSubPricePanel;
    }
    
    /**
     * True when the record's description is non-empty and its security type is not CFD.
     */
    private boolean isPerpetualCryptoFuture(Record record) {
        return StringUtils.isNotEmpty(RecordUiUtils.getRecordDescription(record)) && record.getSecurityType() != SecurityType.CFD;
    }
    
    /**
     * Does nothing before the views exist or after clearRootView. The row shows only when the rate
     * is non-empty, an adjustment time is present and tab 0 is selected. Showing it starts the
     * subscription's timer, a no-op if already running; hiding it stops the timer, which ends the
     * per-second loop.
     */
    private void updateFundingRateView(Record record) {
        Context context = getContext();
        if (context == null || fundingRateContainer == null || fundingRateValueView == null || fundingRateAdjustmentTimeView == null || tabLayout == null) {
            return;
        }
        
        String fundingRate = record.getFundingRate();
        Long fundingRateAdjustmentTime = record.getFundingRateAdjustmentTime();
        
        boolean canShow = StringUtils.isNotEmpty(fundingRate) && fundingRateAdjustmentTime != null && tabLayout.getSelectedTabPosition() == 0;
        BaseUIUtil.setVisibleOrGone(fundingRateContainer, canShow);
        
        if (canShow) {
            getSubscription().startRefreshing();
            fundingRateValueView.setText(BaseUIUtil.wrapWithBidi(fundingRate));
            fundingRateValueView.setTextColor(BaseUIUtil.getColorByString(fundingRate, context));
            
            // Whole minutes left until the adjustment, truncated: 150,000 ms left gives 2 and
            // shows the line, while 59,999 ms or a time already past gives 0 or less and hides it.
            long timeMillis = fundingRateAdjustmentTime - System.currentTimeMillis();
            long minutes = timeMillis / (1000 * 60);
            
            boolean isNextAdjustmentTimeVisible = minutes > 0;
            BaseUIUtil.setVisibleOrGone(fundingRateAdjustmentTimeView, isNextAdjustmentTimeVisible);
            if (isNextAdjustmentTimeVisible) {
                String text = StringResources.getFormattedString(R.string.NEXT_ADJUSTMENT_IN_X_MINUTES_WITH_PARENTHESIS, minutes);
                fundingRateAdjustmentTimeView.setText(text);
            }
        } else {
            getSubscription().stopRefreshing();
        }
    }
    
    /**
     * Returns at once when the record has no description. The bid/ask panel is built lazily from
     * the section record, and the clickable sub-panel is looked up and wired just once. When
     * shown, the persisted tab choice is restored; otherwise tab 0 is forced. The grid is always
     * redrawn at the end, even if a tab switch already redrew it through the listener.
     */
    private void updateUnderlyingSection(Record record, boolean show) {
        String conid = RecordUiUtils.getRecordDescription(record);
        if (!StringUtils.isNotEmpty(conid)) return;
        
        if (underlyingPricePanel == null) {
            View rootView = getRootView();
            if (rootView != null) {
                underlyingPricePanel = new UnderlyingBidAskPanel(rootView, getSectionLogic().getRecord());
    
                final View rootViewFinal = rootView;
                final ContractDetails4MktDataFragmentSubscription subscription = getSubscription();
                if (underlyingSubPricePanel == null) {
                    underlyingSubPricePanel = rootView.findViewById(R.id.under_lying_contract_sub_price_panel);
                    // The listener captures the subscription and root view, not the fragment, and
                    // reads the underlying from the subscription's data at click time.
                    underlyingSubPricePanel.setOnClickListener(v -> onUnderlyingPanelClicked(subscription, rootViewFinal, v));
                }
            }
        }
        
        if (show) {
            PersistentSettings persistentSettings = UserPersistentStorage.getPersistentSettings();
            if (persistentSettings != null) {
                // The persisted flag maps true to tab 1 and false to tab 0; selecting only when
                // the index differs avoids a redundant listener call.
                int position = persistentSettings.isUnderlyingTabSelected() ? 1 : 0;
                if (position != tabLayout.getSelectedTabPosition()) {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    tabLayout.selectTab(tab);
                }
            }
        } else {
            // Hidden case: returns to the contract's own tab, while updateRecordView hides the tab
            // bar itself.
            tabLayout.selectTab(tabLayout.getTabAt(0));
        }
        updateMarketDataGrid();
    }

    private static void onUnderlyingPanelClicked(ContractDetails4MktDataFragmentSubscription subscription, View rootView, View v) {
        // Uses the underlying conid of the subscription's current record; an empty conid, or no
        // record found for it, is logged and nothing opens.
        String underlyingConid = subscription.getCdData().getRecord().getUnderlyingConid();
        if (StringUtils.isNotEmpty(underlyingConid)) {
            Record underlyingRecord = Control.getInstance().getRecordByConid(underlyingConid);
            if (underlyingRecord == null) {
                CommonUtils2.logError("Underlying record is null, underlying contract cannot be opened.");
                return;
            }
            
            // Opens the underlying contract details once its data has been requested.
            subscription.openCd(underlyingRecord.conidExch(), underlyingRecord.getSecType(), () -> openUnderlyingContract(underlyingRecord, rootView), false);
        } else {
            CommonUtils2.logError("Underlying conId is null, underlying contract cannot be opened.");
        }
    }

    /**
     * Builds a quote item from the underlying's symbol and security type, adding its underlying
     * and company name only when contract details exist, and starts the activity given by
     * AppFacade's alert intents under the extra key atws.contractdetails.data.
     */
    private static void openUnderlyingContract(Record underlyingRecord, View rootView) {
        QuotePersistentItem quotePersistentItem = new QuotePersistentItem(underlyingRecord.getSymbol());
        ContractDetails details = underlyingRecord.getContractDetails();
        if (details != null) {
            quotePersistentItem.setUnderlying(details.getUnderlying());
            quotePersistentItem.setCompanyName(details.getCompanyName());
        }
        quotePersistentItem.setSecType(underlyingRecord.getSecType());
    
        Context context = rootView.getContext();
        final Intent intent = new Intent(context, AppFacade.getAlertIntents().getPersistentStore());
        intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(quotePersistentItem));
        context.startActivity(intent);
    }

    @Override
    public void updateRecordView(Record record, FixTagChangesSet fixTagChangesSet) {
        // Receives updates both for the section's own record and for other records; the reference
        // comparison marks an update as the section's own. Every call first lets the subscription
        // check for an underlying type change, then redraws all adapter items.
        Record currentSectionRecord = getSectionLogic().getRecord();
        boolean isSelfUpdate = record == getSectionLogic().getRecord();
        
        // Given the section record rather than the updated one, since the underlying is resolved
        // from the section record's description.
        getSubscription().onUnderlyingRecordChanged(currentSectionRecord);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        
        if (isSelfUpdate) {
            boolean isPerpetualCryptoFuture = isPerpetualCryptoFuture(record);
            // The tab bar appears only for records that isPerpetualCryptoFuture accepts; for
            // others the underlying section forces tab 0.
            BaseUIUtil.setVisibleOrGone(tabLayout, isPerpetualCryptoFuture);
            updateUnderlyingSection(record, isPerpetualCryptoFuture);
            updateFundingRateView(record);
        } else if (underlyingPricePanel != null) {
            // Updates for other records go to the bid/ask panel only once it has been built.
            underlyingPricePanel.updateRecord(record);
        }
    }
    
    @Override
    public String getFragmentName() {
        return "ContractDetails4MktDataFragment";
    }

    @Override
    public ContractDetails4MktDataFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, ContractDetails4SectionFragLogic cdLogic, ContractDetailsViewModel cdVM, Object... params) {
        // Passes the section descriptor held by the section logic into the subscription.
        return new ContractDetails4MktDataFragmentSubscription(subscriptionKey, cdLogic, cdVM, cdLogic.getSectionDescriptor());
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // Forwards to the standard onActivityResult first; only the matching request code with an
        // OK result then redraws the grid and rebuilds the underlying market-data flags.
        super.onActivityResult(requestCode, resultCode, data);
    
        if (requestCode == ActivityRequestCodes.RESULT_CODE && resultCode == Activity.RESULT_OK) {
            updateMarketDataGrid();
            getSubscription().updateUnderlyingRecord(getSectionLogic().getRecord());
        }
    }

}
