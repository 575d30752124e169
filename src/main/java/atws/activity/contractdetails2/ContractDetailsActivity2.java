/*
 * Shows one contract's details: a price panel, an optional chart, order buttons, an account
 * chooser and a user-configurable list of collapsible sections. onCreateGuarded builds the view
 * model from the launch intent, the subscription, the views, the chart and the sections, and
 * InitialLayoutListener then sizes the chart, subscribes it and runs the first updateFromRecord.
 * Later record changes reach ContractDataSource.onRecordChanged, which posts refreshAction to the
 * UI thread so that updateFromRecord refreshes title, panels, partitions, chart and clarification
 * state. onResumeSetup rebuilds the sections only when the saved section map differs from
 * lastSections, and onPause writes the expanded states back to persistent settings. The sections
 * live in sectionWrappers and partitionSections, keyed by section key, and report back through the
 * CdSectionCallbacks methods.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.RequestCodeHost;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.contractdetails.ComboLegsQuotesActivity;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsActions;
import atws.activity.contractdetails.ContractDetailsOrderBottomSheet;
import atws.activity.contractdetails.ContractDetailsPositionRow;
import atws.activity.contractdetails.ContractDetailsPricePanelViewModel;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails.JsMessageDialog;
import atws.activity.contractdetails.PartitionAllocationUtils;
import atws.activity.contractdetails.PricePanelViewModel;
import atws.activity.contractdetails.TradingPermissionPanel;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.activity.orders.OrderActionsViewModel;
import atws.activity.orders.PostTradeExperienceFragment;
import atws.activity.orders.posttrade.PostTradeExitStrategy;
import atws.activity.melneno.restapiwebapp.SectionExtraWebApp;
import atws.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import atws.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.chart.FullScreenChartActivity;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.configmenu.ConfigMenuCallback;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.chart.ChartCanvas;
import atws.shared.chart.ChartCanvasHolder;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLineHandler;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartUtils;
import atws.shared.chart.ChartView;
import atws.shared.chart.XScroll;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.FabCollapseHelper;
import atws.shared.ui.component.LoginTypeWatermarkView;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.SelectContractIntents;
import atws.shared.util.ThemeUtils;

import app.attrs.Client;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import contracts.ContractDescription;
import app.contracts.ContractDescription2;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;

import app.contract.selection.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.Control;
import control.QsRecordManager;
import control.Record;
import control.TradeAction;

import credentials.CredentialsHost;
import credentials.CredentialsSaver;

import crypto.ContractClarificationOrigin;

import funds.FundDescriptionSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jaltavio.LiveOrderRow;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.nav.AppFacade;

import app.base3.BaseOrderRow;

import orders.OrderRecord;
import orders.OrderTypeToken;

import app.activity.base.OrderTableBaseFragment;

import org.json.JSONObject;

import app.gardenor.PerformanceDetailsSubscription;
import app.gardenor.PerformanceDetailsView;
import app.gardenor.PerformanceDetailsWebViewWrapper;

import portfolio.AccountSummaryData;
import portfolio.PartitionAllocation;
import portfolio.PartitionAllocationData;
import portfolio.PartitionFlags;
import portfolio.PositionUtils;

import app.orders.callbacks.PriceChangeCallback;

import app.recent.RecentRecordInserter;

import control.RecordListener;
import records.RecordSnapshot;

import resources.AppResources;

import app.quoteinfo.ui.RowButtonsHolder;
import app.quoteinfo.ui.RowCallbacks;

import app.melneno.SectionProvider;

import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.PrefixedLogger2;

public class ContractDetailsActivity2 extends OrderTableBaseFragment implements ChartSubscription.ChartActivityHost,
        ConfigMenuSupport, RowCallbacks, ContractDetailsHost, SectionProvider, CredentialsHost, CdSectionCallbacks,
        PriceChangeCallback, ContractDetailsActions, ChartCanvasHolder {

    public static final PrefixedLogger2 LOG = new PrefixedLogger2("ContractDetailsActivity2: ");
    /**
     * Market data fields requested for every record. EXTENDED_COLUMNS joins them with the view
     * model's default columns, and getFieldFlags starts from EXTENDED_COLUMNS and adds fields per
     * feature.
     */
    public static final FlagSet DEFAULT_COLUMNS = new FlagSet(MarketDataField.tag135, MarketDataField.tag447,
            MarketDataField.tag50, MarketDataField.tag53, MarketDataField.tag91,
            MarketDataField.tag96, MarketDataField.tag183, MarketDataField.tag424, MarketDataField.tag470,
            MarketDataField.tag471, MarketDataField.tag28, MarketDataField.tag29, MarketDataField.tag164, MarketDataField.tag466,
            MarketDataField.tag467, MarketDataField.tag468);
    public static final FlagSet EXTENDED_COLUMNS = new FlagSet(ContractDetailsViewModel.defaultColumns,
            DEFAULT_COLUMNS);
    /**
     * Base identifiers for the PartitionFlags that ContractDataSource.getPartitionFlags reports;
     * "dpl" is added to them only when daily PnL is enabled.
     */
    public static final String[] SECTION_IDS = {"c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"};
    /**
     * Posted by ContractDataSource.onRecordChanged through runOnUiThread, so updateFromRecord
     * touches views on the UI thread whichever thread reports the change.
     */
    public final Runnable refreshAction = () -> onRecordUpdated();
    /**
     * Passed with detailSubscription to contractHolder.attachState in subscribeContract and
     * returned by getRecordListener, so the subscription reports record changes and reads the
     * requested fields and partition flags through it.
     */
    public final RecordSnapshot dataSource = new ContractDataSource();

    /**
     * Created lazily by getContractDetailsSubscription. Several methods (subscribeContract,
     * restoreOrderSheet, updateFromRecord, showOrderSheet) read the field directly, so they depend
     * on onCreateGuarded having called the getter first.
     */
    public ContractDetailsSubscription detailSubscription;
    /**
     * Built once by initContractHolder from the launch intent. Most methods dereference it without
     * a null check; onAttachFragment is the one place that tolerates it being null.
     */
    public ContractDetailsViewModel contractHolder;
    /**
     * Null when the chart is not shown, and set back to null when the record later reports a
     * restricted chart; the code checks it before each use.
     */
    public ChartPanel chartAdapter;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** What the contract details helpers open screens through (getTable here is the order table). */
    public final ActivityContractDetailsHost actionsHost = new ActivityContractDetailsHost(this);
    public ViewGroup rootView;
    public TradingPermissionPanel actionPanel;
    public PricePanelViewModel pricePanel;
    public TwsCollapsingLayout pricePanelLayout;
    public FloatingActionButton fab;
    public FabCollapseHelper floatingButtonHelper;
    /**
     * Last seen height of the price panel's source view. The layout-change listener in
     * onCreateGuarded compares against it so the chart is resized only when that height changes;
     * it starts at 0, so the first nonzero height triggers a resize.
     */
    public int sourceHeight;
    public ViewGroup sectionsContainer;
    public TextView unavailableText;
    public AccountChoicerPanel accountChooser;
    public TextView titleText;
    public XScroll scrollView;
    public RowButtonsHolder layoutController;
    /**
     * Insertion-ordered, so iteration follows the order in which initSections added the sections,
     * which is the order of the saved section map. Keys are the wrappers' section keys.
     */
    public final Map sectionWrappers = new LinkedHashMap<>();
    /**
     * Position sections for account partitions, keyed by section key; findAllocation matches these
     * keys against allocation partition ids, so each key is a partition id.
     */
    public final Map partitionSections = new LinkedHashMap<>();
    public LoginTypeWatermarkView watermarkView;
    public ViewGroup partitionContainer;

    /**
     * The saved section map used by the last initSections. onResumeSetup compares the current
     * saved map against it to decide whether to rebuild.
     */
    public Map lastSections;

    /**
     * Set by navigateContract before it starts the next or previous contract and finishes this
     * screen, so a second tap in the meantime is ignored.
     */
    public boolean nextPrevInProgress;

    /**
     * The CQE section when one was built; setTitleText passes each new title to it.
     */
    public AskIBotSection symbolSection;
    /**
     * Set true only after the first global layout, so onResumeSetup resizes the chart only once
     * the views have been measured.
     */
    public boolean chartRecreateNeeded;
    /**
     * True when AppFacade names this class as the default contract details class; isSubscribed
     * returns it.
     */
    public boolean isDefaultActivity;
    /**
     * Partition id from the launch intent. updatePartitionAllocations expands the matching
     * partition section once and then clears this field.
     */
    public String partitionId;
    /**
     * The related-positions section, kept so getMelroViaHolder can return its table; null when
     * that section was not built.
     */
    public MelroViaSection tradeWebSection;
    /**
     * Holds whether scroll flag 2L was set when a section began to resize, so onSectionChanged can
     * set it again afterwards.
     */
    public boolean scrollFlag;

    public ContractClarificationUILogic clarificationLogic;
    /**
     * Chosen once in initContractHolder; the subscription created in
     * getContractDetailsSubscription reads it on every getChartMode call.
     */
    public ChartView.Mode chartMode;
    /**
     * Holds the chart fit-screen setting that the last updateChartSize used; onResumeSetup resizes
     * the chart when the current setting differs.
     */
    public boolean lastTradingViewSetting;
    /**
     * Set when the web-app chart fragment attaches; getChartCanvas then prefers that fragment's
     * canvas over chartAdapter.
     */
    public TradingViewChartWebAppFragment tradingViewFragment;

    @Override
    public ContractDetailsSubscription getContractDetailsSubscription() {
        // The subscription is made once. A subscription left from an earlier instance
        // (getCurrentSubscription) is reused only when it follows the same contract; otherwise a
        // new one is made whose getChartMode reads this activity's chartMode at each call, not a
        // copy taken here.
        if (detailSubscription == null) {
            initContractHolder();
            Record contract = contractHolder.getRecord();
            final ContractDetailsSubscription savedSubscription = (ContractDetailsSubscription) getCurrentSubscription();
            if (savedSubscription != null && savedSubscription.isSameContract(contract)) {
                detailSubscription = savedSubscription;
            } else {
                detailSubscription = new ContractDetailsSubscription(this, contract) {
                    @Override
                    public ChartView.Mode getChartMode() {
                        return ContractDetailsActivity2.this.chartMode;
                    }
                };
            }
        }
        return detailSubscription;
    }

    @Override
    public ChartSubscription getChartSubscription() {
        return getContractDetailsSubscription().getChartSubscription();
    }

    @Override
    public boolean shouldShowJaltaVio() {
        return true;
    }

    @Override
    public int getJaltaVioListId() {
        return R.id.live_orders_list;
    }

    @Override
    public void onRestoreStateHook(Bundle savedInstanceState) {
        super.onRestoreStateHook(savedInstanceState);

        // All sections read from the same bundle they wrote in onSaveStateHook, so their keys have
        // to stay distinct from each other and from the base class's keys.
        for (BaseCdSectionWrapper sectionWrapper : (Collection<BaseCdSectionWrapper>) sectionWrappers.values()) {
            sectionWrapper.onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveStateHook(Bundle savedInstanceState) {
        super.onSaveStateHook(savedInstanceState);

        for (BaseCdSectionWrapper sectionWrapper : (Collection<BaseCdSectionWrapper>) sectionWrappers.values()) {
            sectionWrapper.onSaveState(savedInstanceState);
        }
    }

    @Override
    public boolean shouldInsertFragments() {
        return false;
    }

    @Override
    public void onDeliveryIntent() {
        LOG.debug("onDeliveryIntent()");
        // Opens the delivery-intent screen for the current record with no title, through
        // openActivityForContract and actionsHost.
        openActivityForContract(DeliveryIntentActivity.class, null);
    }

    @Override
    public void onExchangePosition() {
        LOG.debug("onExchangePosition()");
        // Records the exchange tooltip type as shown before the swap sheet opens for the current
        // record.
        TooltipType.saveAsShown(TooltipType.MFUND_EXCHANGE_AD);
        SwapBottomSheetDialogFragment.showForMarketData(getRecord(), getSupportFragmentManager());
    }

    @Override
    public void openAlraFen() {
        LOG.debug("openAlraFen()");
        openActivityForContract(AlraFenActivity.class, null);
    }

    @Override
    public void openOrderEntry(char side, boolean closePosition, AccountSummaryData allocation) {
        // Every buy, sell and close action ends here: side is 'B' or 'S', closePosition marks a
        // close order, and a null allocation means no partition was chosen. The order screen gets
        // the record and the details data from contractHolder.
        ContractDetailsActUtils.startOrderActivity(actionsHost, contractHolder.getRecord(), allocation,
                contractHolder.getContractDetailsData(), side, closePosition);
    }

    @Override
    public void updatePartitionAllocations() {
        // Runs only after initSections has created partitionContainer for the position section;
        // before that it does nothing. An ineligible record empties the container; an eligible one
        // without allocation data leaves the current sections as they are.
        if (partitionContainer != null) {
            if (PartitionAllocationUtils.isEligibleForPartitionAllocation(getRecord())) {
                Record contract = contractHolder.getRecord();
                PartitionAllocationData partitionAllocation = contract.getPartitionAllocation();
                if (partitionAllocation != null) {
                    List partitions = partitionAllocation.getPartitions();
                    // Rebuilt only when the count changes. With the same count but a changed id
                    // (say three wrappers for A, B, C and allocations A, B, D) the old wrappers
                    // stay, and the wrapper for C finds no allocation and reaches the logging
                    // branch below.
                    if (partitionSections.size() != partitions.size()) {
                        partitionContainer.removeAllViews();
                        partitionSections.clear();
                        buildPartitionSections(partitionContainer, partitions);
                    }
                    BaseCdSectionWrapper cdSectionWrapper = null;
                    for (PositionSectionWrapper sectionWrapper : (Collection<PositionSectionWrapper>) partitionSections.values()) {
                        AccountSummaryData partitionAllocation1 = findAllocation(partitions, sectionWrapper.getSectionKey());
                        if (partitionAllocation1 != null) {
                            sectionWrapper.updatePosition(contract, partitionAllocation1);
                            // The first update in which the partition from the launch intent
                            // appears picks its section for expansion; clearing partitionId makes
                            // this happen once, so later updates do not expand a section the user
                            // has collapsed.
                            if (partitionId != null && partitionAllocation1.getPartitionId().equals(partitionId)) {
                                partitionId = null;
                                cdSectionWrapper = sectionWrapper;
                            }
                        } else {
                            CommonUtils2.logError("ContractDetailsActivity2.updatePartitionAllocations collections sizes don't match. m_partitionSections size = " + partitionSections.size() + " allocations size = " + partitions.size());
                            StringBuilder wrappersIds = new StringBuilder();
                            wrappersIds.append("Wrapper ids is: ");
                            StringBuilder allocationIds = new StringBuilder();
                            allocationIds.append("Allocation ids is: ");
                            for (PositionSectionWrapper tmpSectionWrapper : (Collection<PositionSectionWrapper>) partitionSections.values()) {
                                wrappersIds.append(tmpSectionWrapper.getSectionKey()).append(", ");
                            }
                            for (AccountSummaryData allocation : (List<AccountSummaryData>) partitions) {
                                allocationIds.append(allocation.getPartitionId()).append(", ");
                            }
                            CommonUtils2.logError("ContractDetailsActivity2.updatePartitionAllocations " + wrappersIds);
                            CommonUtils2.logError("ContractDetailsActivity2.updatePartitionAllocations " + allocationIds);
                        }
                    }
                    // Expanded after the loop so that every partition section already holds its
                    // updated position.
                    if (cdSectionWrapper != null) {
                        cdSectionWrapper.setSectionExpanded(true);
                    }
                }
            } else {
                partitionContainer.removeAllViews();
                partitionSections.clear();
            }
        }
    }


    public boolean isNewInterface() {
        // Same value as isDefaultChart, i.e. whether the contract is available; it chooses the
        // button height used in the size formulas and gates the badge and action visibility.
        return isDefaultChart();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_contract_details;
    }

    public final boolean isDefaultChart() {
        return contractHolder.isAvailable();
    }

    @Override
    public void bindTableAdapter(ListView view, BaseTableAdapter tableAdapter) {
        // The adapter is reset right after being bound, so the list starts from its current data
        // rather than what it held before.
        view.setAdapter(tableAdapter);
        tableAdapter.onDataReset();
    }

    @Override
    public void onTableDataReady(BaseTableAdapter tableAdapter) {
        tableAdapter.onScrollEnd();
    }

    @Override
    public void onSectionUpdated(String key, BaseCdSectionWrapper sectionWrapper, boolean isExpanding) {
        // Suspend the scroll flag while the section changes its size
        scrollFlag = scrollView.isFlagSet(2L);
        // The value is kept in scrollFlag so onSectionChanged can put the flag back after
        // the resize.
        if (scrollFlag) {
            scrollView.clearFlag(2L);
        }
    }

    @Override
    public void onSectionChanged(String key, BaseCdSectionWrapper sectionWrapper, boolean isExpanded) {
        // Only an expansion with a nonzero preferred height can scroll; a collapse only restores
        // the scroll flag below.
        if (isExpanded) {
            int revealHeight = sectionWrapper.getPreferredHeight();
            if (revealHeight != 0) {
                Rect sectionRect = new Rect();
                Rect scrollRect = new Rect();
                sectionWrapper.getRootView().getGlobalVisibleRect(sectionRect);
                scrollView.getGlobalVisibleRect(scrollRect);
                // When the bottom action panel is visible, its container height is added to the
                // bottom of the scroll rectangle before the comparison.
                if (actionPanel.isVisible()) {
                    scrollRect.bottom += actionPanel.getContainer().getHeight();
                }
                // Scroll so that the expanded section is visible above the bottom buttons
                int scrollDelta = sectionRect.top - (scrollRect.bottom - revealHeight);
                // Example: section top 900, scroll bottom 1000 plus a 100 px action panel gives
                // 1100, preferred height 300, so scrollDelta = 900 - (1100 - 300) = 100 and the
                // view scrolls down 100 px; a zero or negative delta leaves the scroll position
                // alone.
                if (scrollDelta > 0) {
                    scrollView.scrollBy(0, scrollDelta);
                }
            }
        }
        // Restores the flag that onSectionUpdated cleared, whether the section expanded or
        // collapsed.
        if (scrollFlag) {
            scrollView.setFlag(2L);
        }
    }

    public RecordListener getRecordListener() {
        return dataSource;
    }

    public final void openOrderEditActivity(Double price, OrderRecord order, Long lineOrderId) {
        // The new price from a dragged chart line goes to onPriceChanged with the order;
        // lineOrderId is only logged.
        if (ChartDebug.isEnabled()) {
            CommonUtils2.logInfo(" openOrderEditActivity: lineOrderId=" + lineOrderId + "; price=" + price);
        }
        onPriceChanged(order, price);
    }

    /** Inflates the layout with no parent; the caller adds it. */
    public final ViewGroup inflateLayout(int layoutResId) {
        return (ViewGroup) getLayoutInflater().inflate(layoutResId, null);
    }

    /** The main-thread handler for delayed UI work (the TradingView tooltip). */
    public final Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public ChartTraderListener getChartDelegate() {
        return chartAdapter;
    }

    @Override
    public ChartCanvas getChartCanvas() {
        TradingViewChartWebAppFragment fragment = tradingViewFragment;
        // Prefers the web-app chart fragment's canvas when one has attached; otherwise returns
        // chartAdapter, which may be null.
        return fragment == null ? chartAdapter : fragment.getChartCanvas();
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    public final Map getSavedSectionsMap() {
        // Returns the user's saved section map when settings exist and the map is not empty,
        // otherwise the defaults. Keys are CdSectionWrapperId values and values are Booleans for
        // selected, which initSections casts and iterates in map order.
        final PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (settings != null) {
            Map sections = settings.getSectionStates();
            if (!StringUtils.isNullOrEmpty(sections)) {
                return sections;
            }
        }
        return CdSectionWrapperId.getDefaultSettings();
    }

    @Override
    public CharSequence getContractTitle() {
        Record record = contractHolder.getRecord();
        // The title is built from the record's details, type, symbol, exchanges, currency and
        // unavailable flag.
        return ContractDescription.describe(
                record.getContractDetails(),
                record.getSecurityType(),
                record.getSymbol(),
                record.getExchange(),
                record.getListingExchange(),
                record.getCurrency(),
                record.isUnavailable()
        );
    }

    public final void initContractHolder() {
        // Idempotent: both getContractDetailsSubscription and onCreateGuarded call it, and only
        // the first call builds the holder and fixes chartMode, isDefaultActivity and partitionId.
        // The launch intent must carry extras, since getExtras() is dereferenced here.
        if (contractHolder == null) {
            contractHolder = new ContractDetailsViewModel(getIntent());
            // Since isTradingViewAllowed returns false, this resolves to chartTrader.
            chartMode = isChartSupported() && isTradingViewAllowed()
                    ? ChartView.Mode.tradingView
                    : ChartView.Mode.chartTrader;
            isDefaultActivity = StringUtils.equalsNullSafe(AppFacade.getDefaultContractDetailsClass(), ContractDetailsActivity2.class);
            partitionId = getIntent().getExtras().getString("atws.pportfolio.partition.id");
        }
    }

    @Override
    public void rollPosition() {
        LOG.debug("rollPosition()");
        // Opens the combo web app for the current record with the roll flag true; onDetailsClicked
        // opens it with false.
        ContractDetailsActUtils.openComboWebApp(actionsHost, contractHolder.getRecord(), true);
    }

    public void openFullScreenChart() {
        openFullScreenChartWithMode(false);
    }

    public final boolean isChartAvailable() {
        // The chart needs a record type the chart supports and a tablet-sized screen; phones get
        // no inline chart.
        return isChartSupported() && (BaseUIUtil.isTabletMinWidth(this) || BaseUIUtil.isLargeTablet(this));
    }

    public final boolean isChartSupported() {
        return ChartUtils.isNoTimeZoneAdjust(getRecord().getSecurityType());
    }

    public final int computeChartHeight(int chartWidth) {
        boolean wasFit = ConfigStorage.instance.isChartFitScreen();
        // Space left for the chart: root height minus the price panel's source view, the button
        // row (or error strip when the contract is unavailable) and the watermark when it exists.
        // resizeViewToFit uses the same formula.
        int positionPanelHeight = (rootView.getHeight() - pricePanelLayout.findViewById(R.id.source).getHeight()
                - AppResources.dimensionPixels(isNewInterface() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height)
                - (watermarkView == null ? 0 : watermarkView.getHeight()));
        // In fit mode the chart takes all the space; otherwise its height is 14/27 of the width,
        // capped by the space. Example: width 1080 gives 14 * 1080 / 27 = 560, so 900 px of space
        // yields 560 and 500 px yields 500. Multiplying first keeps integer precision: width 1000
        // gives 14000 / 27 = 518.
        return wasFit
                ? positionPanelHeight
                : Math.min(14 * chartWidth / 27, positionPanelHeight);
    }

    public void configureOrderSheet(LiveOrderRow holder, ContractDetailsOrderBottomSheet sheet) {
        // A sheet restored without a held row is left as it is; the warning names onCreateGuarded
        // because that is one of its callers.
        if (holder == null) {
            LOG.warn("onCreateGuarded() can't init Order bottom sheet due row is null");
            return;
        }

        OrderRecord order = holder.getOrder();
        final Number commission = order.getCommission();
        // Whether the order has a price counts as enabled for the exit-strategy check; the order's
        // own enabled flag is passed separately as the last argument.
        final boolean isEnabled = order.getPrice() != null;
        final OrderTypeToken orientation = OrderTypeToken.fromCode(order.getAllocation());
        final PostTradeExperienceFragment.OrderActionInfo orderActionAvailability = PostTradeExitStrategy.buildExitStrategyAvailability(order.getOrderStatus(), isEnabled, orientation, getRecord(), commission, order.isEnabled());
        // The sheet gets the row, the view model, and true only when the exit strategy is
        // AVAILABLE.
        sheet.setOrderData(holder, contractHolder, orderActionAvailability.getAvailability() == OrderActionsViewModel.OrderActionAvailability.AVAILABLE);
    }

    /**
     * The orders section's table becomes the screen's order table (see updateView), and its list
     * is sized to the rows.
     */
    public void registerOrdersList(ListView ordersList, app.quoteinfo.ui.CompactOrderRowTable ordersTable) {
        // Replaces the inherited order table adapter, so later order table updates go to the
        // orders section's table.
        adapter = ordersTable;
        BaseUIUtil.updateTableHeight(ordersTable, ordersList, true);
    }

    /** The order sheet on screen, null when none is shown. */
    public ContractDetailsOrderBottomSheet getOrderSheet() {
        // The "ORDER_SHEET" tag is shared with showOrderSheet, updateOrderSheets, onCreateGuarded
        // and onCreateDialog; they must all use the same string.
        return (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
    }

    /** Hides the order sheet's dialog while the screen is stopped; restoreOrderSheet shows it again. */
    public void dismissOrderSheet() {
        ContractDetailsOrderBottomSheet sheet = getOrderSheet();
        if (sheet != null && sheet.getDialog() != null) {
            // Hiding rather than dismissing keeps the fragment in the fragment manager, so
            // restoreOrderSheet can find it again by tag.
            sheet.getDialog().hide();
        }
    }

    /** Wires the order sheet to the row held by the subscription again and shows its dialog. */
    public void restoreOrderSheet() {
        ContractDetailsOrderBottomSheet sheet = getOrderSheet();
        if (sheet == null) {
            return;
        }
        // The row comes from the subscription, which setPortfolioHolder filled in showOrderSheet;
        // a null row is only logged by configureOrderSheet.
        configureOrderSheet(detailSubscription.getPortfolioHolder(), sheet);
        if (sheet.getDialog() != null) {
            sheet.getDialog().show();
        }
    }

    public void updateOrderSheets(List updatedOrders) {
        ContractDetailsOrderBottomSheet sheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
        // Only rows whose sequence equals the held row's reach the sheet; with no sheet on screen
        // or no held row the update is ignored.
        if (sheet != null && detailSubscription.getPortfolioHolder() != null) {
            for (final BaseOrderRow row : (List<BaseOrderRow>) updatedOrders) {
                if (StringUtils.equalsNullSafe(row.getSequence(), detailSubscription.getPortfolioHolder().getSequence())) {
                    sheet.onOrderUpdated(row);
                }
            }
        }
    }

    @Override
    public String getTitleText() {
        return RecordUiUtils.getContractDetailsLabel(getIntent());
    }

    private boolean isPositionActionable() {
        // Only listed options, futures options, warrants, IOPTION and futures qualify;
        // initSections uses this to decide whether to add the underlying section.
        final SecurityType securityType = contractHolder.getSymbolInfo();
        return (securityType == SecurityType.OPTION || securityType == SecurityType.FUTURES_OPTION || securityType == SecurityType.WARRANT || securityType == SecurityType.IOPTION || securityType == SecurityType.FUTURE) &&
                securityType.isListed();
    }

    @Override
    public void onResumeSetup() {
        LOG.debug("onResumeGuarded()");

        boolean isSameSections = true;
        // The first resume ever shows dialog 105 and stores that it was shown; its dismiss
        // listener (see onCreateDialog) then shows the quote details snackbar, which later resumes
        // show directly.
        if (!ConfigStorage.instance.isTradingNoticeShown()) {
            ConfigStorage.instance.setTradingNoticeShown(true);
            showDialog(105);
        } else {
            showQuoteDetailsSnackbar();
        }

        final Map selectedSectionMap = getSavedSectionsMap();
        List sectionList = new ArrayList<>(selectedSectionMap.keySet());
        // With no previous build the sections are built here; otherwise the saved map is compared
        // to lastSections.
        if (lastSections == null) {
            rebuildSections();
        } else {
            List oldSectionList = new ArrayList<>(lastSections.keySet());
            // The maps match only with equal sizes, the same ids at each position (case ignored)
            // and the same selected value. Reordering two sections in the editor, or turning one
            // off, makes them differ and forces a rebuild.
            if (oldSectionList.size() != sectionList.size()) {
                isSameSections = false;
            }
            if (isSameSections) {
                for (int i = 0; i < sectionList.size(); i++) {
                    final CdSectionWrapperId sectionState1 = (CdSectionWrapperId) sectionList.get(i);
                    final CdSectionWrapperId sectionState2 = (CdSectionWrapperId) oldSectionList.get(i);
                    if (!CommonUtils2.equalsIgnoreCase(sectionState1.getId(), sectionState2.getId()) ||
                            !StringUtils.equalsNullSafe(selectedSectionMap.get(sectionState1), lastSections.get(sectionState2))) {
                        isSameSections = false;
                        break;
                    }

                }
            }
            if (!isSameSections) {
                rebuildSections();
            }

        }

        if (accountChooser != null) {
            accountChooser.activate();
        }
        // Saved expanded states are applied before super.onResumeSetup and the record is pushed to
        // every section after it.
        markSelectedSections(sectionWrappers);

        super.onResumeSetup();

        if (!isSameSections) {
            // After a rebuild, all section subscriptions are dropped once super.onResumeSetup has
            // run.
            getContractDetailsSubscription().unsubscribeAllSections();
        }

        refreshSections(sectionWrappers);

        attachScrollListener();
        refreshLayout();
        if (chartAdapter != null) {
            // The chart is resized on resume only after the first layout has happened and when the
            // fit-screen setting differs from the one the last resize used.
            if (chartRecreateNeeded && (lastTradingViewSetting != ConfigStorage.instance.isChartFitScreen())) {
                updateChartSize();
            }

            // The chart debug model is reset and switched off on each resume.
            final ChartDebug chartDebug = getContractDetailsSubscription().getChartSubscription().getChartModelObject();
            chartDebug.reset();
            chartDebug.setEnabled(false);

            Bundle bundle = getContractDetailsSubscription().getChartSubscription().getSavedState();
            // Restores the chart from the subscription's saved bundle, which onPause fills through
            // saveState.
            chartAdapter.restoreState(bundle);
            chartAdapter.showProgressIfNeeded(false);
        }
        final Record contract = contractHolder.getRecord();
        // The share listener captures the record at resume time and is cleared again in onPause.
        pricePanel.setBondReportListener(view -> onShareClick(contract, view));
        if (Control.getInstance().getAuthStore().isContractDetailsTabsActive()) {
            // When the contract details tabs are active, relaunchActivity starts the class
            // AppFacade now names and finishes this screen.
            relaunchActivity();
        }
        for (BaseCdSectionWrapper sectionWrapper : (Collection<BaseCdSectionWrapper>) sectionWrappers.values()) {
            // Each section is told its data changed, after the subscriptions and layout above are
            // in place.
            sectionWrapper.onDataChanged();
        }
    }

    public final void switchToNewInterface() {
        // Turns the stored new-interface flag and the parameters sink off before relaunching, so
        // relaunchActivity opens whatever class AppFacade names for those settings.
        ConfigStorage.instance.setNewInterfaceEnabled(false);
        Control.getInstance().getParametersSink().setEnabled(false);
        relaunchActivity();
    }

    public static Control getAppConfig() {
        return Control.getInstance();
    }

    public final void relaunchActivity() {
        Intent intent = new Intent(TwsApp.getInstance(), AppFacade.getInstance().getContractDetailsActivityClass());
        // Copies the launch extras so the new screen opens the same contract; this one then
        // finishes.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    public final void initFloatingAndAccountPanels() {
        scrollView = (XScroll) findViewById(R.id.ct_scroll);
        final ViewGroup pnl = (FrameLayout) findViewById(R.id.acc_chooser_panel);
        // The compact chooser uses the theme's primary text color and fills the panel's width.
        accountChooser = AccountChoicerPanel.createCompact(this, R.layout.account_chooser_cd, false, true, BaseUIUtil.getThemeColor(this, R.attr.primary_text));
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pnl.addView(accountChooser.getRootView(), params);
        // The view state answers from the activity's fields on each call, so the panel always sees
        // current values; isInitialized stays false until the constructor has returned and
        // actionPanel is assigned.
        actionPanel = new ButtonsPanelAdapter(new ContractDetailsViewState() {
            @Override
            public boolean isShowing() {
                return ContractDetailsActivity2.this.isChartSupported();
            }

            @Override
            public Record getRecord() {
                return contractHolder.getRecord();
            }

            @Override
            public void onButtonClicked(int buttonId) {
                // Buy and sell open the order screen with 'B' or 'S'; the event trader buttons
                // pass the contract id, with true meaning a close.
                if (buttonId == R.id.btn_buy) {
                    ContractDetailsActivity2.this.openOrderEntry('B', false, null);
                } else if (buttonId == R.id.btn_sell) {
                    ContractDetailsActivity2.this.openOrderEntry('S', false, null);
                } else if (buttonId == R.id.full_chart) {
                    ContractDetailsActivity2.this.openFullScreenChart();
                } else if (buttonId == R.id.event_trader_buy) {
                    ContractDetailsActUtils.openEventTraderOrder(ContractDetailsActivity2.this,
                            contractHolder.getContractDetailsData().getDetails().getConId(),
                            false);
                } else if (buttonId == R.id.event_trader_close) {
                    ContractDetailsActUtils.openEventTraderOrder(ContractDetailsActivity2.this,
                            contractHolder.getContractDetailsData().getDetails().getConId(),
                            true);
                }
            }

            @Override
            public boolean isAvailable() {
                return ContractDetailsActivity2.this.isNewInterface();
            }

            @Override
            public View getButtonsPanel() {
                return ContractDetailsActivity2.this.findViewById(R.id.buttons_panel);
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsActivity2.this;
            }

            @Override
            public boolean isLoaded() {
                return ContractDetailsActivity2.this.isContractFlagSet();
            }

            @Override
            public boolean isExpanded() {
                return ContractDetailsActivity2.this.isChartAvailable();
            }

            /** The panel is set up once the activity holds it (not yet while it is being built). */
            @Override
            public boolean isInitialized() {
                return actionPanel != null;
            }

            @Override
            public boolean isCollapsed() {
                return floatingButtonHelper != null && floatingButtonHelper.isCollapsed();
            }

            @Override
            public ContractDetailsViewModel getContractDetails() {
                return contractHolder;
            }
        });
        fab = (FloatingActionButton) findViewById(R.id.cd_fab);
        BaseUIUtil.setContentDescriptionByMode(fab, null, "FLOATING_BTN");
        View placeholder = findViewById(R.id.bottomPlaceholder);
        // The collapse helper needs actionPanel's container, so actionPanel must be built first;
        // the button height dimension is cast to whole pixels.
        floatingButtonHelper = new FabCollapseHelper(fab, actionPanel.getContainer(),
                (int) AppResources.dimension(R.dimen.ct_new_button_height), ScreenMetrics.getWidth(this), placeholder);
        floatingButtonHelper.setupListeners();
    }

    public final void subscribeContract() {
        // Reads detailSubscription directly, so getContractDetailsSubscription must already have
        // run.
        contractHolder.attachState(detailSubscription, dataSource);
    }

    public final void onFullScreenClick(View view) {
        openFullScreenChart();
    }

    public final void initChart() {
        boolean isChartVisible = isChartAvailable();
        // When the web-app chart is allowed, its fragment is added to the root view and the native
        // chart is skipped; otherwise the holder gets a ChartPanel or is hidden, leaving
        // chartAdapter null.
        if (isChartVisible && isTradingViewAllowed()) {
            TradingViewChartWebAppFragment.addToContainer(getSupportFragmentManager(), rootView, contractHolder);
            isChartVisible = false;
        }
        final ViewGroup chartHolder = (ViewGroup) rootView.findViewById(R.id.chart_holder);
        if (isChartVisible) {
            chartAdapter = createChartAdapter(chartHolder, false);
        } else {
            chartHolder.setVisibility(View.GONE);
        }
    }

    public final ChartPanel createChartAdapter(ViewGroup chartHolder, final boolean isMinimized) {

        final ChartSubscription chartSubscription = getContractDetailsSubscription().getChartSubscription();

        // The panel always runs in chartTrader mode here, whatever chartMode holds. The overrides
        // send a chart request to the full-screen chart in price-select mode and route dragged
        // order lines to onPriceChanged.
        final ChartPanel fragment = new ChartPanel(this, chartHolder, isMinimized, chartSubscription, ChartView.Mode.chartTrader, contractHolder.getRecord()) {

            @Override
            public void onChartRequested() {
                ContractDetailsActivity2.this.openFullScreenChartWithMode(true);
            }

            public final void showTradingViewTooltip(final Activity activity, View view) {
                // The tooltip is posted with a delay, so by the time it runs the screen may
                // already be destroyed; then nothing is shown.
                if (!ContractDetailsActivity2.this.isDestroyed()) {
                    final Tooltip tooltip = new TextTooltip(activity, AppResources.string(R.string.TRADING_VIEW),
                            AppResources.string(R.string.TRY_TRADING_VIEW_CHART), Gravity.TOP | Gravity.END,
                            TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, true);

                    tooltip.setOnDismissListener(() -> ConfigStorage.instance.setChartHintShown(false));
                    ((BaseActivity) activity).showTooltip(tooltip, view);
                }

            }

            @Override
            public void onExtraViewShown(View view) {
                final Activity activity = ContractDetailsActivity2.this.getActivity();
                // Shows the tooltip one second after the extra view appears, on the main-thread
                // handler.
                ContractDetailsActivity2.this.getUiHandler().postDelayed(() -> showTradingViewTooltip(activity, view), 1000L);
            }

            @Override
            public void onTraderLineTouch(final ChartTraderLine traderLine, MotionEvent event) {
                ChartView chartViewInstance = getChartViewInstance();
                ChartTraderLineHandler.handleTouch(new ChartTraderLineHandler.OrderLineCallback() {
                    @Override
                    public void onOrderLineChanged(Double price, OrderRecord order, Long lineOrderId, TradeAction prevAction) {
                        ContractDetailsActivity2.this.openOrderEditActivity(price, order, lineOrderId);
                    }

                    @Override
                    public Context getContext() {
                        return ContractDetailsActivity2.this;
                    }
                }, traderLine, event, chartViewInstance);
            }

        };
        // A tap on the chart opens the full-screen chart without price-select mode.
        chartHolder.addView(fragment.getChartLayout());
        fragment.setClickListener(this::onFullScreenClick);
        return fragment;
    }

    @Override
    public void saveCredentials(String username, String domain, long accountId) {
        CredentialsSaver.save(username, domain, accountId, this);
    }

    @Override
    public void onActionClicked() {
        final Record contract = contractHolder.getRecord();
        final ContractDetails details = contract.getContractDetails();
        final String underlying = contract.getContractInfo().getUnderlying();
        // Only futures react: their spread screen opens for the contract id, its exchange and
        // underlying, and returns under FUTURE_SPREAD_REQUEST. Other types do nothing.
        if (contract.getSecType().equals(SecurityType.FUTURE.getCode())) {
            Intent futureRollOverIntent = FutureSpreadActivity.createIntent(this, Integer.toString(contract.getConId()), Arrays.asList(new String[]{contract.getExchange()}), underlying, false, -1);
            startActivityForResult(futureRollOverIntent, ActivityRequestCodes.FUTURE_SPREAD_REQUEST);
        }
    }

    private void applyStateToSections(final SecurityType type) {
        // Called once from onCreateGuarded when the type is known: the subscription learns the
        // market data status, the record is added to the recent list when allowed, and each
        // section gets the type.
        detailSubscription.onMarketDataStatus(type);
        RecentRecordInserter.insertIfAllowed(getApplicationContext(), getRecord(), getLogger());

        for (BaseCdSectionWrapper sectionWrapper : (Collection<BaseCdSectionWrapper>) sectionWrappers.values()) {
            sectionWrapper.onSubscriptionUpdate(type);
        }
    }

    @Override
    public void updateChartSize() {
        if (null != chartAdapter) {
            // Uses the root width for the chart and computeChartHeight for its height, then lays
            // out both the chart and the root view again.
            int layoutWidth = rootView.getWidth();
            int layoutHeight = computeChartHeight(layoutWidth);
            LOG.debug("updateChartSize() width=" + layoutWidth + "; defChartHeight=" + layoutHeight + "; chartAdapter=" + chartAdapter);
            chartAdapter.setSize(layoutWidth, layoutHeight);
            chartAdapter.getChartLayout().requestLayout();
            rootView.requestLayout();
        }
        // Stores the fit-screen setting this resize used, for the comparison in onResumeSetup.
        lastTradingViewSetting = ConfigStorage.instance.isChartFitScreen();
        if (isChartAvailable() && isTradingViewAllowed()) {
            final View fragContainer = rootView.findViewById(R.id.trading_view_chart_webapp_frag_container);
            if (fragContainer != null) {
                resizeViewToFit(fragContainer);
            }
        }
    }

    // Runs once, after the first layout pass of the root view
    public class InitialLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Sizing needs measured views, which exist only after the first layout. The listener
         * removes itself first so later layout passes do not subscribe the chart again or rerun
         * the first update.
         */
        @Override
        public void onGlobalLayout() {
            LOG.debug("onGlobalLayout");
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            updateChartSize();

            if (chartAdapter != null) {
                detailSubscription.getChartSubscription().subscribeToChart();
            }
            // From now on onResumeSetup may resize the chart, and updateFromRecord runs for the
            // first time.
            chartRecreateNeeded = true;
            updateFromRecord();
        }

    }

    public final boolean isContractFlagSet() {
        // Feeds the action panel's isLoaded, so its buttons react only once the record has loaded.
        return contractHolder.getRecord().isLoaded();
    }

    public void attachScrollListener() {
        // The scroll view is looked up in initFloatingAndAccountPanels; before that there is
        // nothing to listen to. Each call replaces the previous listener.
        if (null == scrollView) {
            return;
        }
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Any vertical scroll while the action panel shows asks the FAB helper to hide the
                // panel, with the new scroll offset.
                if ((oldScrollY != scrollY) && actionPanel.isVisible()) {
                    floatingButtonHelper.onVisibilityRequest(false, scrollY);
                }
            }
        });
    }

    public void prepareSections(final Map sectionWrappers) {
        // Used for the partition sections: saved expanded states first, then the current record.
        markSelectedSections(sectionWrappers);
        refreshSections(sectionWrappers);
    }

    public final void rebuildSections() {
        clearSections();
        initSections(contractHolder.getDetailsModel());
    }

    public final void clearSections() {
        // Subscriptions are dropped before the wrappers and views go, so the removed sections stop
        // receiving data.
        getContractDetailsSubscription().unsubscribeAllSections();
        sectionWrappers.clear();
        sectionsContainer.removeAllViews();
    }

    public final void initSections(final ContractDescription2 titleType) {

        // Flag 2L is cleared while sections are added and the view scrolls to the top, and set
        // again at the end only if it was set before.
        final boolean isLastNextScroll = scrollView.isFlagSet(2L);
        scrollView.clearFlag(2L);

        final Map selectedSectionMap = getSavedSectionsMap();
        for (CdSectionWrapperId key : (Set<CdSectionWrapperId>) selectedSectionMap.keySet()) {
            // Values are Booleans for selected; unselected sections are skipped, and the map's
            // order is the order in which sections are added.
            final boolean isSectionSelected = (Boolean) selectedSectionMap.get(key);
            if (!isSectionSelected) {
                continue;
            }
            final Record contract = getRecord();
            if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.COMBO_LEGS)) {
                // Combo legs appear only for tradable contracts.
                if (titleType.isTradable()) {
                    addSection(new ComboLegsSectionWrapper(sectionsContainer, this, titleType));
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.PERFORMANCE)) {
                if (!contract.isUnavailable()) {
                    // Failure to build the performance view is logged and the loop goes on, so the
                    // remaining sections are still built.
                    try {
                        final WebDrivenCdSectionWrapper performanceDetailsWebView = new PerformanceDetailsView(sectionsContainer, this, titleType);
                        addSection(performanceDetailsWebView);
                        // The performance section is shown and subscribed at once only when the
                        // record's raw key supports it; otherwise updateFromRecord may show it
                        // later.
                        if (PerformanceDetailsSubscription.isSupported(contractHolder.getRecord().getRawKey())) {
                            performanceDetailsWebView.showSection();
                            detailSubscription.updatePerformanceSubscription(this);
                        }
                    } catch (Exception e) {
                        CommonUtils2.logErrorWithCause("Failed to initialize " + key.getDisplayName(), e);
                    }
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.ASX)) {
                addSection(new AsxDataSection(sectionsContainer, this, titleType));
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.MARKET_DATA)) {
                // Market data gets its own section only when the contract is none of tradable,
                // option, bond, stock or fund.
                if (!titleType.isTradable() && !titleType.isOption() && !titleType.isBond() && !titleType.isStock() && !titleType.isFund()) {
                    addSection(new MarketDataSection(sectionsContainer, this, titleType));
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.MARGIN)) {
                if (titleType.isTradable()) {
                    addSection(new ContractDetailsMarginSection(sectionsContainer, this, titleType));
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.POSITION)) {
                if (contractHolder.getSymbolInfo() != SecurityType.INDEX) {
                    // The partition container exists only from here on; updatePartitionAllocations
                    // does nothing until it is set. Index contracts get neither it nor a position
                    // section.
                    partitionContainer = inflateLayout(R.layout.sections_container);
                    sectionsContainer.addView(partitionContainer);
                    addPartitionSectionsIfEnabled(partitionContainer);
                    addSection(new PositionSection(sectionsContainer, this, titleType, true));
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.RELATED_POSITIONS)) {
                // Related positions appear only for the option family; the section is also kept in
                // tradeWebSection.
                if (contractHolder.getSymbolInfo().isOptionFamily()) {
                    tradeWebSection = new MelroViaSection(sectionsContainer, this, titleType);
                    addSection(tradeWebSection);
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.UNDERLYING)) {
                if (isPositionActionable()) {
                    final ContractDetails contractInfo = contract.getContractInfo();
                    // An empty underlying is passed when the record has no contract info.
                    addSection(new ContractDetailsUnderlyingSection(sectionsContainer, this, titleType, contractInfo != null ? contractInfo.getUnderlying() : ""));
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.CQE)) {
                // The CQE section needs the feature on and an available record; it is kept in
                // symbolSection so setTitleText can label it.
                if (Control.getInstance().getAuthStore().isCqeEnabled() && !contract.isUnavailable()) {
                    final AskIBotSection cqeSection = new AskIBotSection(this, sectionsContainer, titleType);
                    symbolSection = cqeSection;
                    addSection(cqeSection);
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.BOND)) {
                // Stocks with bond trading enabled get three bond sections in a fixed order:
                // general, description, features.
                if (titleType.isStock() && getAppConfig().getAuthStore().isBondTradingEnabled()) {
                    addBondSections(titleType);
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.FUND)) {
                // Funds need the same bond trading flag; the fund section is shown at once and the
                // combo subscription updated, with any failure only logged.
                if (titleType.isFund() && getAppConfig().getAuthStore().isBondTradingEnabled()) {
                    try {
                        final WebDrivenCdSectionWrapper fundsSection = new FundDescriptionSection(sectionsContainer, this, titleType);
                        addSection(fundsSection);
                        fundsSection.showSection();
                        detailSubscription.updateComboSubscription();
                    } catch (Exception e) {
                        CommonUtils2.logErrorWithCause("Failed to initialize " + key.getDisplayName(), e);
                    }
                }
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.ORDERS)) {
                addSection(new OrdersCdSectionWrapper(sectionsContainer, this, titleType));
            } else if (StringUtils.equalsNullSafe(key, CdSectionWrapperId.ALIGNMENTS)) {
                addSection(new AlignmentsSection(sectionsContainer, this, titleType));
            } else {
                // Any other key is looked up by id; three ids get their own web sections and the
                // rest a generic SectionExtraWebApp. Ids that are unknown or whose feature is off
                // are only logged.
                final CdSectionWrapperId sectionId = CdSectionWrapperId.findById(key.getId());
                if (sectionId != null) {
                    addSection(key.getId().equals(CdSectionWrapperId.idFor("lasthot")) ? new SsoWebAppContainer(sectionId, sectionsContainer, this, titleType, R.layout.fund_description) :
                            key.getId().equals(CdSectionWrapperId.idFor("news")) ? new NewsSubscriptionSection(sectionId, sectionsContainer, this, titleType, R.layout.fund_description) :
                                    key.getId().equals(CdSectionWrapperId.idFor("calendar")) ? new CalendarWebAppCdSection(sectionId, sectionsContainer, this, titleType, R.layout.fund_description) :
                                            new SectionExtraWebApp(sectionId, sectionsContainer, this, titleType, R.layout.fund_description));
                } else {
                    CommonUtils2.warn(String.format("ContractDetailsActivity2.initSectionsUnknown Section ID= %s is unknown or feature is OFF", key));
                }
            }
        }
        // Remembered so onResumeSetup can tell whether the saved sections changed.
        lastSections = selectedSectionMap;

        scrollView.scrollTo(0, 0);
        if (isLastNextScroll) {
            scrollView.setFlag(2L);
        }
        // Lets the subscription drop what belongs to sections that are no longer built.
        getContractDetailsSubscription().removeUnguiSections(this);
    }

    public final void refreshSections(final Map sectionWrappers) {
        final Record contract = contractHolder.getRecord();
        for (BaseCdSectionWrapper sectionWrapper : (Collection<BaseCdSectionWrapper>) sectionWrappers.values()) {
            // Pushes the current record to every wrapper in the given map, on the UI thread.
            sectionWrapper.onRecordChangedOnUi(contract);
        }
    }

    public final void addPartitionSection(PositionSectionWrapper wrapper) {
        partitionSections.put(wrapper.getSectionKey(), wrapper);
    }

    public final void buildPartitionSections(ViewGroup partitionContainer, List allocations) {
        // One wrapper per allocation, keyed by its partition id; an empty list builds nothing.
        // prepareSections then runs over all of partitionSections.
        if (PartitionAllocation.isNotEmpty(allocations)) {
            for (int i = 0; i < allocations.size(); i++) {
                addPartitionSection(PositionSectionWrapper.createWithFlag(((AccountSummaryData) allocations.get(i)).getPartitionId(), partitionContainer, this, contractHolder.getDetailsModel()));
            }
            prepareSections(partitionSections);
        }
    }

    public final void addPartitionSectionsIfEnabled(ViewGroup partitionContainer) {
        if (Control.getInstance().getAuthStore().isPartitionPortfolioEnabled()) {
            // Nothing is built while the record has no partition allocation yet.
            final PartitionAllocationData partitionAllocation = contractHolder.getRecord().getPartitionAllocation();
            // Nothing is built while the record has no allocation; updatePartitionAllocations
            // builds the sections once it arrives.
            if (partitionAllocation != null) {
                buildPartitionSections(partitionContainer, partitionAllocation.getPartitions());
            }
        }
    }

    public final void addBondSections(final ContractDescription2 titleType) {
        addSection(new BondGeneralSectionWrapper(sectionsContainer, this, titleType));
        addSection(new BondDescriptionSectionWrapper(sectionsContainer, this, titleType));
        addSection(new BondFeaturesSectionWrapper(sectionsContainer, this, titleType));
    }

    public final void addSection(BaseCdSectionWrapper cdSectionWrapper) {
        // A second wrapper with the same key replaces the first in the map.
        sectionWrappers.put(cdSectionWrapper.getSectionKey(), cdSectionWrapper);
    }

    public final void markSelectedSections(final Map sectionWrappers) {
        // Expanded keys from main and partition sections are merged into one set, and a wrapper
        // whose key matches any of them is expanded. States are only ever set to expanded here;
        // collapsing is left to the wrappers' own defaults.
        final PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (settings != null) {
            final Set expandedSectionSet = new HashSet<>();
            expandedSectionSet.addAll(settings.getExpandedSections());
            expandedSectionSet.addAll(settings.getExpandedPartitionSections());
            // Iterates a copy of the values, so the loop does not walk the map itself while
            // wrappers are expanded.
            for (BaseCdSectionWrapper wrapper : new ArrayList<BaseCdSectionWrapper>(sectionWrappers.values())) {
                final String key = wrapper.getSectionKey();
                for (final String expandedSectionKey : (Set<String>) expandedSectionSet) {
                    if (StringUtils.matches(expandedSectionKey, key)) {
                        wrapper.setSectionExpanded(true);
                        break;
                    }
                }
            }
        }
    }

    public final void saveSectionLayout() {
        // Writes the current expanded state of each built section into the stored sets and saves
        // them. Keys of sections not built now keep their stored state.
        PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (settings != null) {
            final LinkedHashSet expandedSections = settings.getExpandedSections();
            final LinkedHashSet expandedPartitionSections = settings.getExpandedPartitionSections();
            for (BaseCdSectionWrapper sectionWrapper : (Collection<BaseCdSectionWrapper>) sectionWrappers.values()) {
                final boolean isExpanded = sectionWrapper.isExpanded();
                final String sectionKey = sectionWrapper.getSectionKey();
                if (isExpanded) {
                    expandedSections.add(sectionKey);
                } else {
                    expandedSections.remove(sectionKey);
                }
            }
            for (BaseCdSectionWrapper sectionWrapper : (Collection<BaseCdSectionWrapper>) partitionSections.values()) {
                final boolean isExpanded = sectionWrapper.isExpanded();
                final String sectionKey = sectionWrapper.getSectionKey();
                if (isExpanded) {
                    // Removing before adding moves a re-expanded key to the end of the
                    // insertion-ordered set: with [a, b], expanding a gives [b, a]. Main sections
                    // keep their first position instead.
                    expandedPartitionSections.remove(sectionKey);
                    expandedPartitionSections.add(sectionKey);
                } else {
                    expandedPartitionSections.remove(sectionKey);
                }
            }
            settings.setExpandedPartitionSections(expandedPartitionSections);
            settings.setExpandedSections(expandedSections);
            settings.save();
        }
    }

    public final AccountSummaryData findAllocation(List allocations, String allocationId) {
        // Returns the first allocation whose partition id matches, or null when none does.
        for (AccountSummaryData summaryData : (List<AccountSummaryData>) allocations) {
            if (StringUtils.matches(summaryData.getPartitionId(), allocationId)) {
                return summaryData;
            }
        }
        return null;
    }

    public BaseCdSectionWrapper getSectionById(String key) {
        // Main sections are searched first, then partition sections; null when neither has the
        // key.
        final BaseCdSectionWrapper sectionWrapper = (BaseCdSectionWrapper) sectionWrappers.get(key);
        return sectionWrapper == null ? ((BaseCdSectionWrapper) partitionSections.get(key)) : sectionWrapper;
    }

    @Override
    public PerformanceDetailsWebViewWrapper findSection(String sectionKey) {
        // Only web-driven sections have a web view; any other section, or a missing key, is logged
        // and yields null.
        final BaseCdSectionWrapper sectionWrapper = (BaseCdSectionWrapper) sectionWrappers.get(sectionKey);
        if (sectionWrapper instanceof WebDrivenCdSectionWrapper) {
            return ((WebDrivenCdSectionWrapper) sectionWrapper).getWebView();
        } else {
            CommonUtils2.logError("ContractDetailsActivity2.webViewWrapper: wrong type for section with ID=" + sectionKey);
            return null;
        }
    }

    public MelroViaTable getMelroViaHolder() {
        final MelroViaSection section = tradeWebSection;
        // Null when no related-positions section was built.
        return section == null ? null : section.getTable();
    }

    private void updateFromRecord() {
        // The record is saved before anything reads it below.
        contractHolder.saveRecord();

        Record contract = contractHolder.getRecord();
        // Forecast contracts leave this screen for the main activity and nothing else is updated.
        if (OrderUtils.isForecastEnabled(contract)) {
            redirectToFallback();
            return;
        }

        // A record whose raw key becomes supported after creation shows the hidden performance
        // section and subscribes it; the performance quantity is then updated on each call.
        if (PerformanceDetailsSubscription.isSupported(contract.getRawKey())) {
            final WebDrivenCdSectionWrapper perfSection = (PerformanceDetailsView) getSectionById(CdSectionWrapperId.PERFORMANCE.getId());
            if (perfSection != null && !perfSection.isSectionVisible()) {
                perfSection.showSection();
                detailSubscription.updatePerformanceSubscription(this);
            }
            detailSubscription.updatePerformanceQty(contract);
        }
        updatePartitionAllocations();
        final JSONObject jsonObject = contract.getJsonPayload();
        // A JSON payload on the record makes the ASX section visible if it was built and hidden.
        if (jsonObject != null) {
            final AsxDataSection asxDataSection = (AsxDataSection) getSectionById(CdSectionWrapperId.ASX.getId());
            if (asxDataSection != null && !asxDataSection.isSectionVisible()) {
                asxDataSection.setVisible(true);
            }
        }

        setTitleText(contractHolder.buildDisplayInfo());

        // The price panel gets the record with the display mode for its market data type.
        int mktdataMode = BaseUIUtil.getMktDataShowModeForRecord(contract, contract.getMktDataType(), false);
        pricePanel.updateRecordWithState(contract, mktdataMode);
        // The exit-strategy action shows only with the feature on, an available record and an
        // eligible position.
        if (getAppConfig().getAuthStore().isExitStrategyEnabled() && !contract.isUnavailable()) {
            updatePricePanelFromRecord(PositionUtils.isExitStrategyEligible(contract));
        }

        // Web sections are subscribed here only while the contract details tabs are disabled.
        if (getAppConfig().getAuthStore().isContractDetailsTabsDisabled()) {
            updateWebSections();
        }

        // The badge needs the available-contract interface and an editable record.
        layoutController.setBadgeVisible(isNewInterface()
                && RecordUiUtils.isEditableRecord(contract));
        actionPanel.updatePanel();
        updatePricePanel(contract, contractHolder.getDetailsModel().isReady());


        if (chartAdapter != null) {
            // The restriction flag may be null or arrive after creation; only an explicit true
            // destroys the chart, and it is checked before onRecordChanged so a destroyed chart
            // gets no update.
            final Boolean restrictChart = contract.isChartRestricted();
            if (restrictChart != null && restrictChart) {
                getLogger().info("got delayed restrictChart flag - hiding the chart");
                chartAdapter.destroy();
                chartAdapter = null;
            }
        }

        if (chartAdapter != null) {
            chartAdapter.onRecordChanged(contract);
        }
        final String key = contract.getContractKey();
        // Crypto records with a key request clarification while the position is zero; a nonzero
        // position flushes pending requests and hides the clarification container.
        if (StringUtils.isNotEmpty(key) && SecurityType.isCrypto(contract.getInstrumentType())) {
            if (!PositionUtils.isNonZeroNumber(ContractDetailsPositionRow.getPositionLabel(contract))) {
                clarificationLogic.requestFor(key, ContractClarificationOrigin.CONTRACT);
            } else {
                clarificationLogic.flushPending();
                clarificationLogic.hideContainer();
            }
        }
        BaseUIUtil.setVisibleOrGone(unavailableText, contract.isUnavailable());
    }

    public final void updateWebSections() {
        final Record contract = contractHolder.getRecord();
        // The list starts with the lasthot section id when it is known, then the record's hot
        // sections.
        final List hotSections = contract.getHotSections();

        final List sectionIds = new ArrayList<>();
        final CdSectionWrapperId lastHotId = CdSectionWrapperId.findById(CdSectionWrapperId.idFor("lasthot"));
        if (lastHotId != null) {
            sectionIds.add(lastHotId);
        }
        if (CommonUtils2.isNotEmpty(hotSections)) {
            sectionIds.addAll(hotSections);
        }
        if (CommonUtils2.isNotEmpty(sectionIds)) {
            for (CdSectionWrapperId sectionId : (List<CdSectionWrapperId>) sectionIds) {
                // Wrappers are stored by section key but looked up here by id, so a web section is
                // found only when its key equals its id; only SectionExtraWebApp sections are
                // shown in full and subscribed.
                final BaseCdSectionWrapper sectionWrapper = (BaseCdSectionWrapper) sectionWrappers.get(sectionId.getId());
                if (sectionWrapper instanceof SectionExtraWebApp) {
                    final SectionExtraWebApp webAppSection = (SectionExtraWebApp) sectionWrapper;
                    webAppSection.showMoreVisibility();
                    detailSubscription.subscribeRestApiSection(sectionId, webAppSection);
                }
            }
        }
    }

    public final void updatePricePanel(final Record contract, boolean isSnapshot) {
        final RowButtonsHolder holder = layoutController;
        // The row buttons exist only after onCreateGuarded; before that the call does nothing.
        if (holder != null) {
            holder.setRowVisible(OptionsUtils.isOptionsRowVisible(contract));
            layoutController.setPrimaryVisible(RecordUiUtils.isFilteredSymbol(contract.getRawCode(), isSnapshot));
        }
    }

    public final void updatePricePanelFromRecord(boolean isExitStrategyEligible) {
        layoutController.setActionVisible(isNewInterface() && isExitStrategyEligible);
    }

    @Override
    public void onDetailsClicked() {
        ContractDetailsActUtils.openComboWebApp(actionsHost, contractHolder.getRecord(), false);
    }

    public double getLastPrice() {
        // An unparsable or missing last price gives 0.
        return BaseUIUtil.parseDoubleOrZero(contractHolder.getRecord().getLastPriceText());
    }

    @Override
    public void exerciseOption() {
        LOG.debug("exerciseOption()");
        AppFacade.getHistoryStore().openOptionExercise(this, contractHolder.getRecord().getContractId());
    }

    @Override
    public void onPause() {
        // Section states are saved before the base class pauses; the chart state is saved into the
        // subscription's bundle after it, for onResumeSetup to restore.
        saveSectionLayout();
        if (accountChooser != null) {
            accountChooser.deactivate();
        }
        if (pricePanel != null) {
            pricePanel.setRefreshListener(null);
            pricePanel.setBondReportListener(null);
        }
        super.onPause();

        if (chartAdapter != null) {
            Bundle bundle = getContractDetailsSubscription().getChartSubscription().getSavedState();
            chartAdapter.saveState(bundle);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        final ContractDetailsViewModel holder = contractHolder;
        // Fragments that attach before contractHolder and its record exist are not wired here.
        if (holder != null && holder.getRecord() != null) {

            if (fragment instanceof PnLComputationBottomSheetFragment) {
                final PnLComputationBottomSheetFragment pnlFragment = (PnLComputationBottomSheetFragment) fragment;
                final BaseSubscription parentControl = getContractDetailsSubscription();
                // A recreated PnL sheet reuses the subscription already registered under its
                // logger, keeping its data; otherwise the sheet's own subscription is added to the
                // screen's subscription.
                final BaseSubscription pnlSubscription = parentControl.findSubscription(pnlFragment.getLogger2());
                if (pnlSubscription == null) {
                    parentControl.addSubscription(pnlFragment.getSubscription());
                } else {
                    pnlFragment.setModel((PnlComputationSubscription) pnlSubscription);
                }
            } else if (fragment instanceof TradingViewChartWebAppFragment) {
                tradingViewFragment = (TradingViewChartWebAppFragment) fragment;
            }
        }
    }

    @Override
    public void onBeforeDestroy() {
        // Hides the clarification container before the base class tears the screen down.
        clarificationLogic.hideContainer();
        super.onBeforeDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are cleared before the maps are emptied so no wrapper calls back into the
        // destroyed screen.
        for (BaseCdSectionWrapper wrapper : (Collection<BaseCdSectionWrapper>) sectionWrappers.values()) {
            wrapper.clearListeners();
        }
        sectionWrappers.clear();
        for (PositionSectionWrapper positionSectionWrapper : (Collection<PositionSectionWrapper>) partitionSections.values()) {
            positionSectionWrapper.clearListeners();
        }
        partitionSections.clear();
        final ChartPanel chartPanel = chartAdapter;
        if (chartPanel != null) {
            chartPanel.destroy();

            // The persistent chart flag is set back to true only when the state mask reports no
            // instance-state save; openFullScreenChartWithMode sets it to false.
            if (!getModel2().isSavingInstanceState()) {
                ChartPanel.syncPersistentFlag(true);
            }
        }
    }

    @Override
    public CdSectionCallbacks getSectionCallbacks() {
        return this;
    }

    @Override
    public BaseFragmentHost getBaseFragmentHost() {
        return null;
    }

    /**
     * The screen lays out its own sections and has no main fragment.
     */
    @Override
    public BaseFragmentHost createMainFragment() {
        return null;
    }

    @Override
    public boolean hostsMainFragment() {
        return false;
    }

    public final boolean isTradingViewAllowed() {
        // Returning false keeps chartMode at chartTrader and sends initChart, updateChartSize and
        // getMenuItems down their non-web-chart branches.
        return false;
    }

    @Override
    public void onPermissionsResult(boolean granted) {
        // The permission result goes to every SectionExtraWebApp section; other sections ignore
        // it.
        for (BaseCdSectionWrapper sectionWrapper : (Collection<BaseCdSectionWrapper>) sectionWrappers.values()) {
            if (sectionWrapper instanceof SectionExtraWebApp) {
                ((SectionExtraWebApp) sectionWrapper).applyStateChange(granted);
            }
        }
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void onChartVisibilityChanged(boolean visible) {
        // Forwards chart visibility to the subscription.
        getContractDetailsSubscription().onChartVisibilityChanged(visible);
    }

    @Override
    public boolean isDefaultActivity() {
        return isDefaultActivity;
    }

    public final void onNextContractClick(View view) {
        navigateContract(1);
    }

    public final void onPrevContractClick(View view) {
        navigateContract(-1);
    }

    public final void navigateContract(int delta) {
        LOG.debug("onNextPrevContract(delta=" + delta + ")");

        // While a switch is under way further taps are ignored.
        if (nextPrevInProgress) {
            return;
        }

        nextPrevInProgress = true;
        // The cached contract list is found by the counter extra; with no cache nothing happens.
        ContractSelectedParcelable[] cachedContractList = RecordUiUtils.getCachedContractDetails(getIntent().getExtras().getInt("atws.intent.counter", Integer.MIN_VALUE));
        if (cachedContractList != null) {
            final int contractListSize = cachedContractList.length;
            for (int i = 0; i < contractListSize; i++) {
                if (cachedContractList[i].getQuoteItem().getConidEx().equals(contractHolder.getContractDetailsData().getQuoteItem().getConidEx())) {
                    // Wraps around both ends: with 5 contracts, index 0 and delta -1 give (0 - 1 +
                    // 5) % 5 = 4, and index 4 with +1 gives 10 % 5 = 0.
                    final int tmpContractPos = (i + delta + contractListSize) % contractListSize;
                    final Intent tmpIntent = new Intent(this, AppFacade.getInstance().getContractDetailsActivityClass());
                    tmpIntent.putExtra("atws.contractdetails.data", cachedContractList[tmpContractPos]);
                    // The list is cached again under a fresh request code so the new screen has
                    // its own cache entry.
                    final int tmpRequestCode = RequestCodeHost.nextRequestCode();
                    RecordUiUtils.setCachedContractDetails(tmpRequestCode, cachedContractList);
                    tmpIntent.putExtra("atws.intent.counter", tmpRequestCode);
                    startActivity(tmpIntent);
                    finish();
                    return;
                }
            }
        }
    }

    public final void sellFromMenu() {
        openOrderEntry('S', false, null);
    }

    public final void buyFromMenu() {
        openOrderEntry('B', false, null);
    }

    public final void closePositionFromMenu() {
        // Close position opens a buy-side order with closePosition true.
        openOrderEntry('B', true, null);
    }

    public final void enableTradingFromMenu() {
        TradingPermissionUtils.openEnableTradeForRecord(getRecord(), this);
    }

    public final void showChartSettings() {
        showDialog(40);
    }

    public final void openSectionEditor() {
        startActivity(new Intent(this, CdSectionEditorActivity.class));
    }

    public final void onComboClick(View view) {
        openComboSelection();
    }

    public final void openComboSelection() {
        // Opens contract selection limited to the BAG type, in single-selection combo mode.
        startActivity(SelectContractIntents.createSecTypeSelectContractIntent(this, new String[]{SecurityType.BAG.toString()}, null, SecurityType.joinCodes(SecurityType.getAllTypes()), OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION));
    }

    public final void onNavigationClick(View view) {
        finish();
    }

    public final void onSheetResult(String s, Bundle bundle) {
        // The close-side sheet reports through the result listener registered in onCreateGuarded;
        // its flag selects puts.
        setPutsMode(bundle.getBoolean("CloseSideBottomSheet.IS_PUTS"));
    }

    public void redirectToFallback() {
        // Does nothing once the screen is finishing, so a second call does not start another
        // activity.
        if (isFinishing()) return;
        final Intent intent = new Intent(this, AppFacade.getInstance().getMainActivityClass());
        final Intent launchIntent = getIntent();
        ContractSelectedParcelable contractData = null;
        if (launchIntent != null) {
            contractData = (ContractSelectedParcelable) launchIntent.getParcelableExtra("atws.contractdetails.data");
        }
        if (contractData != null) {
            intent.putExtra("atws.contractdetails.data", contractData);
        }
        ContractSelectedParcelable[] list = null;
        if (launchIntent != null) {
            // The cached contract list is passed on under a fresh request code, so the main
            // activity can still step through it.
            list = RecordUiUtils.getCachedContractDetails(launchIntent.getIntExtra("atws.intent.counter", Integer.MIN_VALUE));
        }
        if (list != null) {
            final int requestCode = RequestCodeHost.nextRequestCode();
            RecordUiUtils.setCachedContractDetails(requestCode, list);
            intent.putExtra("atws.intent.counter", requestCode);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onLegsDetailsClicked() {
        startActivity(ComboLegsQuotesActivity.createIntent(this, contractHolder));
    }

    /** The close button of the position sections: an order for the side and allocation. */
    @Override
    public void onOrderSideChanged(char orderSide, boolean closeSide, AccountSummaryData accountSummaryData) {
        openOrderEntry(orderSide, closeSide, accountSummaryData);
    }

    /** A position section was expanded: the partition sections get the record's allocations. */
    @Override
    public void onDataLoaded() {
        updatePartitionAllocations();
    }

    /** The delivery button of the position sections. */
    @Override
    public void onPauseSections() {
        onDeliveryIntent();
    }

    /** The exchange button of the position sections. */
    @Override
    public void onRefreshNeeded() {
        onExchangePosition();
    }

    /** The roll button of the position sections. */
    @Override
    public void onRetry() {
        rollPosition();
    }

    /** The exercise button of the position sections and the exercise icon of the row buttons. */
    @Override
    public void onClose() {
        exerciseOption();
    }

    /**
     * True when this screen is the app's contract details screen: a contract opened from a section
     * then replaces it (CLEAR_TOP).
     */
    @Override
    public boolean isSubscribed() {
        return isDefaultActivity();
    }

    /** The "+" label of the row buttons. */
    @Override
    public void onPrimaryClicked() {
        addToWatchlists();
    }

    /** The badge of the row buttons, shown for editable records: the book trader. */
    @Override
    public void onHelpClicked() {
        openAlraFen();
    }

    /** Lays the screen out again after its sections and panels were refreshed. */
    public void refreshLayout() {
        rootView.requestLayout();
    }

    public final void setupPrevNextButtons(int contractCount) {
        final View prevButton = findViewById(R.id.prev_contract_Button);
        BaseUIUtil.setAccessibilityLabel(prevButton, R.string.PREV_BUTTON, "PREVIOUS_BTN");
        final View nextButton = findViewById(R.id.next_contract_Button);
        BaseUIUtil.setAccessibilityLabel(nextButton, R.string.NEXT_BUTTON, "NEXT_BTN");
        // Counts of 0 or 1, and -1 for no cached list, hide both buttons; only with more than one
        // contract are clicks wired.
        if (contractCount <= 1) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
        } else {
            prevButton.setOnClickListener(this::onPrevContractClick);
            nextButton.setOnClickListener(this::onNextContractClick);
        }
    }

    public final void setTitleText(CharSequence title) {
        // The toolbar title changes only for a non-empty title that differs from the shown one;
        // the CQE section gets the title even when it is empty.
        if (titleText != null && StringUtils.isNotEmpty(title) && !StringUtils.equalsNullSafe(titleText.getText(), title)) {
            titleText.setText(BaseUIUtil.formatTitle(title));
        }
        final AskIBotSection section = symbolSection;
        if (section != null) {
            section.setIBotLabelText(title);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Counted only on a fresh start, not when the screen is recreated with saved state.
        if (savedInstanceState == null) {
            int shownCount = ConfigStorage.instance.getContractDetailsShownCounter();
            ConfigStorage.instance.setContractDetailsShownCounter(++shownCount);
        }
        LOG.debug("onCreateGuarded()");

        final Intent intent = getIntent();
        intent.getExtras();

        initContractHolder();

        CommonUtils2.logWithFlag("Contract details open for: " + contractHolder.getDetailsModel(), true);
        // The subscription is created before any views, since subscribeContract, the chart and the
        // sections use it.
        getContractDetailsSubscription();

        rootView = inflateLayout(R.layout.contract_details_2);
        setContentView(rootView);

        titleText = (TextView) getToolbar().getTitleView().findViewById(R.id.title);
        layoutController = new RowButtonsHolder(rootView, this);
        getToolbar().getNavigationView().setOnClickListener(this::onNavigationClick);
        // The first title comes from the details model; updateFromRecord replaces it once the
        // record arrives.
        setTitleText(RecordUiUtils.buildRecordTitle(contractHolder.getDetailsModel()));

        final int counter = intent.getExtras().getInt("atws.intent.counter", Integer.MIN_VALUE);
        final ContractSelectedParcelable[] cachedContractList = RecordUiUtils.getCachedContractDetails(counter);

        setupPrevNextButtons(cachedContractList != null ? cachedContractList.length : -1);
        // Must run before initSections, which uses the scroll view found here.
        initFloatingAndAccountPanels();

        sectionsContainer = (ViewGroup) findViewById(R.id.sections_container);
        // pricePanelLayout and watermarkView are set after this; computeChartHeight reads them,
        // which works because updateChartSize first runs from the layout listeners.
        initChart();

        watermarkView = (LoginTypeWatermarkView) findViewById(R.id.watermark_sub_panel_id);

        final Record contract = contractHolder.getRecord();
        pricePanelLayout = (TwsCollapsingLayout) findViewById(R.id.pricePanel);
        pricePanel = new ContractDetailsPricePanelViewModel(this, pricePanelLayout, contractHolder);

        final View source = pricePanelLayout.findViewById(R.id.source);
        source.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            // Resizes the chart whenever the price panel content changes its height
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newHeight = source.getHeight();
                if (newHeight != sourceHeight) {
                    updateChartSize();
                    sourceHeight = newHeight;
                }
            }

        });

        SecurityType type = contractHolder.getSymbolInfo();
        // Row button clicks are bound only for types that are not excluded.
        if (!SecurityType.isExcluded(type)) {
            layoutController.bindClicks();
        }
        subscribeContract();

        // Sizes and subscribes the chart and runs the first updateFromRecord once the root view
        // has been laid out.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new InitialLayoutListener());


        updatePricePanelFromRecord(PositionUtils.isExitStrategyEligible(contract));

        initSections(contractHolder.getDetailsModel());

        if (!SecurityType.isNullOrUnknown(type)) {
            // Sections learn the type at creation only when it is known.
            applyStateToSections(type);
        }

        // A sheet restored by the fragment manager after recreation is wired again to the row held
        // by the subscription.
        final ContractDetailsOrderBottomSheet sheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
        final LiveOrderRow holder = detailSubscription.getPortfolioHolder();
        if (sheet != null && holder != null) {
            configureOrderSheet(holder, sheet);
        }

        // Created last; updateFromRecord needs it, and its first call comes from the layout
        // listener after this method returns.
        clarificationLogic = new ContractClarificationUILogic(rootView, R.id.cd_contract_clarification_container, false, true, null, true);

        getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID", this, this::onSheetResult);
    }

    public void openFullScreenChartWithMode(boolean priceSelectMode) {
        final ActivityStateMask states = getModel2();
        LOG.debug("showFullScreenChart() priceSelectMode=" + priceSelectMode + "; states: " + states);
        // Ignored while paused. With a chart on screen, the persistent chart flag is set to false
        // before the full-screen chart starts; onDestroy sets it back.
        if (!states.isPaused()) {
            if (chartAdapter != null) {
                ChartPanel.syncPersistentFlag(false);
            }

            try {
                startActivity(FullScreenChartActivity.createIntent(this, priceSelectMode, actionsHost, contractHolder));
            } catch (PackageManager.NameNotFoundException e) {
                LOG.error("showFullScreenChart error: " + e, e);
            }
        } else {
            LOG.info("ignored showFullScreenChart: ContractDetailsActivity is paused");
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialog 40 needs a chart and 86 a non-null study dialog; when either is missing the
        // switch ends and the base class builds the dialog.
        switch (id) {
            case 84: {
                return new JsMessageDialog(this, args);
            }
            case 40: {
                if (chartAdapter != null) {
                    boolean canUseDark = isThemeable() && ThemeUtils.isDarkTheme(this);
                    return new ChartSettingsDialog(this, chartAdapter, contractHolder.getRecord(), detailSubscription, canUseDark);
                }
                break;
            }
            case 86: {
                final Dialog dialog = ChartUtils.createStudySubscriptionDialog(args, this);
                if (dialog != null) {
                    return dialog;
                }
                break;
            }
            case 12: {
                // Without an order sheet, dialog 12 also falls to the base class. With one, the
                // sheet is marked as having a pending cancel dialog, and both answers remove
                // dialog 12: yes requests the cancel, no clears the pending mark.
                final ContractDetailsOrderBottomSheet sheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
                if (sheet != null) {
                    sheet.setPendingCancelDialog(true);
                    return BaseUIUtil.createDialog(
                            getHostActivity(),
                            AppResources.string(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                            R.string.YES,
                            R.string.NO,
                            () -> onCancelOrderConfirmed(sheet),
                            () -> onCancelOrderDeclined(sheet));
                }
            }
        }

        // Dialog 105 is built by the base class; its dismissal shows the quote details snackbar.
        if (id == 105) {
            final Dialog dialog = super.onCreateDialog(id, args);
            dialog.setOnDismissListener(this::onDialogDismissed);
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    public final void onCancelOrderConfirmed(ContractDetailsOrderBottomSheet sheet) {
        final Activity baseActivity = (BaseActivity) getHostActivity();
        // The host is this activity, so the null check only guards the cast's result.
        if (baseActivity != null) {
            baseActivity.removeDialog(12);
            sheet.requestCancel();
        }
    }

    public final void onCancelOrderDeclined(ContractDetailsOrderBottomSheet sheet) {
        final Activity baseActivity = (BaseActivity) getHostActivity();
        if (baseActivity != null) {
            baseActivity.removeDialog(12);
            sheet.setPendingCancelDialog(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (CommonUtils2.isCollectionEmpty(getMenuItems())) {
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public List getMenuItems() {
        final List pageConfigContexts = new ArrayList<>();
        pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.BUY), PageConfigContext.PageConfigType.ACTION, this::buyFromMenu, null, "Buy"));
        pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.SELL), PageConfigContext.PageConfigType.ACTION, this::sellFromMenu, null, "Sell"));
        pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.ENABLE_TRADING), PageConfigContext.PageConfigType.ACTION, this::enableTradingFromMenu, null, "EnableTrading"));
        pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.FUND_ACCOUNT), PageConfigContext.PageConfigType.ACTION, this::enableTradingFromMenu, null, "FundAccount"));
        boolean rec = contractHolder.getRecord().isUnavailable();
        // Close position is enabled for available records, or for unavailable ones when the
        // feature allows it.
        final boolean closPos = !rec || FeaturesHelper.getInstance().isCloseUnavailableAllowed();
        pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.CLOSE_POSITION), PageConfigContext.PageConfigType.ACTION, this::closePositionFromMenu,
                null, closPos, "ClosePosition"));

        pageConfigContexts.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        // Chart entries appear only when the inline chart is available: full-screen chart with the
        // web chart, chart settings otherwise.
        if (isChartAvailable()) {
            if (isTradingViewAllowed()) {
                pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.FULL_SCREEN_CHART),
                        PageConfigContext.PageConfigType.ACTION, this::openFullScreenChart, null, "FullScreenChart"));
            } else {
                pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.CHART_SETTINGS_2), PageConfigContext.PageConfigType.ACTION, this::showChartSettings, null, "ChartSettings"));
            }
        }
        pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.CUSTOMIZE_PAGE), PageConfigContext.PageConfigType.ACTION, this::openSectionEditor, null, "Sections"));

        // The try-new-interface entry appears only when the contract details tabs are enabled.
        if (Control.getInstance().getAuthStore().isContractDetailsTabsEnabled()) {
            pageConfigContexts.add(new PageConfigContext(AppResources.string(R.string.TRY_NEW_INTERFACE), PageConfigContext.PageConfigType.ACTION, this::switchToNewInterface, null, "TryNewMode", false, true));
        }
        return pageConfigContexts;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Before the chart settings dialog shows, the price panel is expanded and the chart is
        // scrolled to the top of the scroll view. Example: chart at window y 800, scroll view at y
        // 200, scrollY 100 gives scrollTo 800 + 100 - 200 = 700. Flag 2L is cleared around the
        // scroll and set again.
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).refreshState();

            int[] dialogOffset = new int[2];
            pricePanel.setCollapsingState(false, false);
            chartAdapter.getChartLayout().getLocationInWindow(dialogOffset);
            int[] scrollOffset = new int[2];
            scrollView.getLocationInWindow(scrollOffset);

            boolean isNextPrev = scrollView.isFlagSet(2L);
            if (isNextPrev) {
                scrollView.clearFlag(2L);
            }
            scrollView.scrollTo(0, dialogOffset[1] + scrollView.getScrollY() - scrollOffset[1]);
            if (isNextPrev) {
                scrollView.setFlag(2L);
            }
        }
        if (id == 82 && dialog instanceof ConfigMenuCallback) {
            final Record record = getRecord();
            boolean tradingAvailable = isDefaultChart();
            boolean tradingEnabled = TradingPermissionUtils.isEnabled(record);
            boolean isPermittedForCurrentTrdContract = tradingAvailable && tradingEnabled;
            ConfigMenuCallback menu = (ConfigMenuCallback) dialog;
            List items = new ArrayList<>();
            // Buy and sell need an available contract, enabled trading permission, no restriction
            // and an available record.
            boolean buySell = isPermittedForCurrentTrdContract && StringUtils.isEmpty(record.getRestriction()) && !record.isUnavailable();
            items.add(Pair.create(AppResources.string(R.string.BUY), buySell));
            items.add(Pair.create(AppResources.string(R.string.SELL), buySell));
            items.add(Pair.create(AppResources.string(R.string.CLOSE_POSITION), isPermittedForCurrentTrdContract && OrderUtils.isCashQuantityEligible(contractHolder.getRecord())));
            // Funding mode means an account session with an available contract whose trading is
            // not enabled; no permission enables "enable trading", a denied one enables "fund
            // account", and any other value is logged with both off.
            boolean isFundingMode = AllowedFeatures.hasAccountSession() && tradingAvailable && !tradingEnabled;
            boolean canFund = false;
            boolean canEnable = false;
            if (isFundingMode) {
                if (TradingPermissionUtils.hasNoPermission(record)) {
                    canEnable = true;
                } else if (TradingPermissionUtils.isDenied(record)) {
                    canFund = true;
                } else {
                    CommonUtils2.logError("Invalid hasTradingPermission value during onPrepareDialog(). Value = " + record.getTradingPermission());
                }
            }
            items.add(Pair.create(AppResources.string(R.string.FUND_ACCOUNT), canFund));
            items.add(Pair.create(AppResources.string(R.string.ENABLE_TRADING), canEnable));

            menu.setItems(items);
        }
        super.onPrepareDialog(id, dialog);
    }

    public final void onDialogDismissed(DialogInterface dialogInterface) {
        showQuoteDetailsSnackbar();
    }

    public void showOrderSheet(LiveOrderRow holder) {
        // Nothing opens while the screen has pending state. An unavailable record goes straight to
        // onPriceChanged with no price.
        if (hasPendingState()) {
            return;
        }
        if (getRecord().isUnavailable()) {
            onPriceChanged(holder.getOrder(), null);
        } else {
            final ContractDetailsOrderBottomSheet sheet = new ContractDetailsOrderBottomSheet();
            // The row is stored in the subscription before the sheet is configured, so
            // restoreOrderSheet and onCreateGuarded can wire a restored sheet to the same row.
            detailSubscription.setPortfolioHolder(holder);
            configureOrderSheet(holder, sheet);
            sheet.show(getSupportFragmentManager(), "ORDER_SHEET");
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        // Only an ESG web app result, or a fundamentals result with the refresh code, is handled
        // here; every other result goes to the base class.
        if (requestCode != ActivityRequestCodes.ESG_WEB_APP_REQUEST
                && (requestCode != ActivityRequestCodes.FUNDAMENTALS_REQUEST
                || resultCode != FundamentalsWebAppActivity.refreshResultCode)) {
            super.onActivityResultGuarded(requestCode, resultCode, intent);
            return;
        }
        final BaseCdSectionWrapper esgSection = getSectionById(CdSectionWrapperId.idFor("esg"));
        if (esgSection instanceof WebDrivenCdSectionWrapper) {
            final PerformanceDetailsWebViewWrapper webViewWrapper = ((WebDrivenCdSectionWrapper) esgSection).getWebView();
            if (webViewWrapper != null) {
                // The ESG section's web view is asked to refresh with a JSON action message; a
                // missing section or web view is only logged.
                webViewWrapper.sendJsonMessage("{\"action\":\"refresh\"}");
            } else {
                CommonUtils2.logError("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Web view wrapper not found");
            }
        } else {
            CommonUtils2.logError("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Section not found");
        }
    }

    @Override
    public View.OnClickListener createSearchClickListener() {
        return this::onComboClick;
    }

    @Override
    public void showError(String errorMessage) {
        ContractDetailsActUtils.openExitStrategy(actionsHost, contractHolder.getRecord(), contractHolder.getContractDetailsData(), errorMessage);
    }

    public final void openActivityForContract(Class clazz, String title) {
        ContractDetailsActUtils.openActivityForRecord(actionsHost, contractHolder.getRecord(), contractHolder.getContractDetailsData(), clazz, title);
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetailsActivity2";
    }

    public final void onShareClick(Record contract, View v) {
        BaseUIUtil.openLinkOrDocument(this, contract.getShareUrl());
    }


    @Override
    public void addToWatchlists() {
        AddToWatchlistsBottomSheetDialogFragment.Companion.add(
                Collections.singletonList(contractHolder.getContractDetailsData().getQuoteItem()),
                getSupportFragmentManager()
        );
    }

    public final void showQuoteDetailsSnackbar() {
        // Shown only with the tabs enabled, the hint enabled and due, and the screen not
        // finishing; it stays until OK, and the due flag is cleared so it is shown once.
        if (Control.getInstance().getAuthStore().isContractDetailsTabsEnabled()
                && ConfigStorage.instance.isQuoteDetailsHintEnabled()
                && ConfigStorage.instance.isQuoteDetailsHintDue()
                && !getHostActivity().isFinishing()) {
            final Snackbar snackbar = Snackbar.make(getSnackbarContainer(),
                    RecordUiUtils.buildIconText(this, R.string.NEW_QUOTE_DETAILS_TRY_LATER), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.OK, view -> dismissSnackbar(snackbar, view));
            snackbar.show();
            ConfigStorage.instance.setQuoteDetailsHintDue(false);
        }
    }

    public static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    @Override
    public Record getRecord() {
        return contractHolder.getRecord();
    }

    public final void resizeViewToFit(final View view) {
        // Same space formula as computeChartHeight but without the 14/27 cap; the view's height is
        // set to the whole space.
        final int viewHeight = rootView.getHeight()
                - pricePanelLayout.findViewById(R.id.source).getHeight()
                - AppResources.dimensionPixels(isNewInterface() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height)
                - (watermarkView == null ? 0 : watermarkView.getHeight());
        final ViewGroup.LayoutParams lpView = view.getLayoutParams();
        lpView.height = viewHeight;
        view.setLayoutParams(lpView);
    }

    public void setPutsMode(final boolean showPuts) {
        getContractDetailsSubscription().closeComboPart(showPuts);
    }

    private void onRecordUpdated() {
        updateFromRecord();
    }

    public class ContractDataSource implements RecordSnapshot {

        @Override
        public PartitionFlags getPartitionFlags() {
            // Starts from SECTION_IDS and adds "dpl" only when daily PnL is enabled.
            final PartitionFlags partitionFlags = new PartitionFlags(SECTION_IDS);
            if (Client.getInstance2().isDailyPnlEnabled()) {
                partitionFlags.add("dpl");
            }
            return partitionFlags;
        }

        @Override
        public void onRecordChanged(Record record) {
            // May be called from any thread; the update itself runs on the UI thread through
            // refreshAction.
            runOnUiThread(refreshAction);
        }

        @Override
        public FlagSet getFieldFlags() {
            final AllowedFeatures authStore = Control.getInstance().getAuthStore();
            // Each call builds a new FlagSet from EXTENDED_COLUMNS and adds fields for the
            // extended layout and for each enabled feature.
            FlagSet recordColumns = new FlagSet(EXTENDED_COLUMNS);

            final PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
            if (settings != null && settings.isExtendedLayout()) {
                recordColumns.merge(QsRecordManager.SNAPSHOT_FIELDS);
            }

            if (authStore.isExitStrategyEnabled()) {
                recordColumns.addFlag(MarketDataField.tag78);
            }
            if (ContractDetailsViewModel.isTradable(contractHolder.getRecord().getSecType())) {
                // Tradable contracts request four more fields.
                recordColumns.addFlag(MarketDataField.tag163).addFlag(MarketDataField.tag162).addFlag(MarketDataField.tag161).addFlag(MarketDataField.tag180);
            }
            if (authStore.isPositionContextAllowed()) {
                recordColumns.addFlag(MarketDataField.tag186);
            }
            if (authStore.isPositionAggregationContextShown()) {
                recordColumns.addFlag(MarketDataField.tag224);
            }
            if (authStore.isBaseCurrencyValuesShown()) {
                recordColumns.addFlag(MarketDataField.tag228);
            }
            if (authStore.isContractDetailsTabsDisabled()) {
                recordColumns.addFlag(MarketDataField.tag230);
            }
            if (authStore.isTradingPermissionsAllowed()) {
                recordColumns.addFlag(MarketDataField.tag469);
            }
            if (AllowedFeatures.isChartTimeZoneAllowed()) {
                recordColumns.addFlag(MarketDataField.tag617);
            }

            // The quote info permission fields are merged in last for every record.
            recordColumns.merge(QuoteInfoPermissionView.defaultSpacing);
            return recordColumns;
        }
    }

}
