/*
 * Runs a contract details screen for one contract record: a header panel, an optional chart, a
 * trade buttons panel, child section fragments and an orders bottom sheet, all kept in step with
 * live market data. The fragment arguments build a view model lazily, and that model supplies the
 * record for the subscription, the sections and the header. Once the views exist, onViewReady
 * creates the chart, the buttons panel and the sections, and only then binds the subscription.
 * Updates to the main record are posted to the UI thread and run refreshAll, which refreshes the
 * header, chart and buttons and shows or hides sections by the record's allowed sections. A
 * second, plain record feeds the sections through updateSections, and the requested fields are
 * assembled from the static flag sets plus each section's own flags. Subclasses supply the footer
 * through setupFooter.
 */
package atws.impact.contractdetails3;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import resources.StringResources;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsHost;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails.TradingPermissionPanel;
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import atws.activity.contractdetails2.BaseContractDetailsSubscription;
import atws.app.R;
import atws.app.TwsApp;
import atws.fragment.addtowatchlists.AddToWatchlistChoiceDialog;
import atws.fragment.addtowatchlists.AddToWatchlistsHelper;
import atws.impact.contractdetails3.config.ContractDetails3Section;
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor;
import atws.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import atws.impact.quotes.ImpactQuotesUtils;
import atws.shared.account.oe2.Oe2AccountSection;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.chart.BarGraphPainter;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartUtils;
import atws.shared.chart.ChartView;
import atws.shared.logos.CompanyLogoManager;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.LocalWatchlist;
import atws.shared.persistent.PersistentStoreBase;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;
import atws.util.UiUtil;

import contractdetails.bottomsheet.BottomSheet3ViewHolder;
import contractdetails.bottomsheet.OrderPanelContext;
import contractdetails.bottomsheet.OrdersHeaderViewHolder;

import app.attrs.Client;

import contract.ContractSelector;

import app.contractdetails.view.ContractDetailsSubscription3;
import app.contractdetails.view.ImpactButtonsPanelAdapter;
import app.contractdetails.view.ContractDetailsView;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.EventContractData;
import control.Record;

import app.contractdetails.topPanel.TopPanelHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jaltavio.LiveOrderRow;

import org.json.JSONException;

import app.contract.selection.ContractSelectedParcelable;

import portfolio.AccountSummaryData;
import portfolio.PartitionFlags;

import app.quote.QuotePersistentItem;

import records.RecordSnapshot;

import ixrivik.BaseRemoteFileDownloader;

import app.contractdetails.ContractDetailsSection;

import session.ActiveSession;

import app.logging.StringUtils;

import app.studies.ChartData;
import app.studies.SeriesMode;

import trading.TradingDataInitializer;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.StringCallback;

public abstract class ContractDetailsFragment extends BaseFragment<ContractDetailsSubscription3>
        implements ChartSubscription.ChartProvider, ContractDetailsView, ContractDetailsHost {

    /**
     * Base market data fields requested for every contract. The set is static and shared by all
     * instances, and the static block below can add a flag to it.
     */
    public static final FlagSet mainFieldSet = new FlagSet(MarketDataField.tag184, MarketDataField.tag185,
            MarketDataField.tag453, MarketDataField.tag0Alias, MarketDataField.tag249, MarketDataField.tag18,
            MarketDataField.tag230, MarketDataField.tag19, MarketDataField.tag14, MarketDataField.tag48,
            MarketDataField.tag46, MarketDataField.tag15, MarketDataField.tag16, MarketDataField.tag51,
            MarketDataField.tag183, MarketDataField.tag470, MarketDataField.tag562, MarketDataField.tag162,
            MarketDataField.tag478, MarketDataField.tag50, MarketDataField.tag565, MarketDataField.tag578,
            MarketDataField.tag602, MarketDataField.tag60, MarketDataField.tag576, MarketDataField.tag135,
            MarketDataField.tag447);

    static {
        // Runs once at class load, so the feature checks are read only then. The extra field is
        // added when either the monolith web app or event contracts are enabled.
        if (AllowedFeatures.isMonolithWebappAllowed() || FeaturesHelper.instance().isEventContractsEnabled()) {
            mainFieldSet.addFlag(MarketDataField.tag619);
        }
    }

    /**
     * Secondary and tertiary fields; both are folded into allFieldSets next to the main set.
     */
    public static final FlagSet secondaryFieldSet = new FlagSet(MarketDataField.tag17, MarketDataField.tag0,
            MarketDataField.tag1, MarketDataField.tag2);
    public static final FlagSet tertiaryFieldSet = new FlagSet(MarketDataField.tag23, MarketDataField.tag590,
            MarketDataField.tag43);
    /**
     * Merged into the request only when event contracts are enabled (see collectQuoteFields). It
     * also carries RecordUiUtils.primaryColumnIds.
     */
    public static final FlagSet optionalFieldSet = new FlagSet(MarketDataField.tag99, MarketDataField.tag102)
            .addAll(RecordUiUtils.primaryColumnIds);

    /**
     * Static fields initialize in textual order, so the static block above has already run when
     * this union is built. collectQuoteFields starts each request from a FlagSet built from it.
     */
    public static final FlagSet allFieldSets = new FlagSet(mainFieldSet, secondaryFieldSet, tertiaryFieldSet);

    /**
     * Bound to the subscription in bindSubscription. Every update it gets triggers refreshAll, and
     * it supplies the field list and portfolio partitions for the main record.
     */
    public final RecordSnapshot recordListener = new SectionRecordListener();
    /**
     * Bound in refreshAll to the record looked up by conid. Its updates reach the sections through
     * updateSections, and its fields come from collectFields.
     */
    public final RecordSnapshot plainRecordListener = new PlainRecordListener();

    /**
     * Stays null until initSections builds it, which happens once per instance. Every reader
     * checks for null first.
     */
    public List<ContractDetailsSection> sectionFragments;
    /**
     * Created on each resume in onResumeGuarded. It is released and cleared by disposeBottomSheet
     * from onRefreshed and onReleaseResources.
     */
    public Oe2AccountSection accountBottomSheet;

    /**
     * Taken from the header panel in initButtons. It may be null, and refreshWatchlistButtons then
     * does nothing.
     */
    public List<ImageView> watchlistButtons;

    /**
     * Set after the first two-argument logo request, so setupLogo and refreshAll together send
     * that request at most once per instance.
     */
    public boolean logoLoaded;

    /**
     * Assigned in createButtonsPanel during onViewReady. updateSections and refreshAll dereference
     * it without a null check, so it must be assigned before any record update arrives.
     */
    public TradingPermissionPanel buttonsPanelAdapter;
    public ViewGroup chartHolder;
    public QuoteInfoPermissionView quoteInfoPermission;
    public View adContainer;
    /**
     * Held so that detachLayoutListener can remove the same instance it added.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public BottomSheet3ViewHolder bottomSheetHelper;

    /**
     * Passed as-is to PartitionFlags by SectionRecordListener.getPortfolio via getSectionCodes.
     */
    public static final String[] sectionCodeNames = new String[]{
            "c",
            "cl",
            "cs",
            "fp",
            "p",
            "ap",
            "fupl",
            "rpl",
            "mv",
            "a",
            "cb"
    };

    public static final CompanyLogoManager.CompanyLogoType logoType = CompanyLogoManager.CompanyLogoType.MARK_SMALL;

    /**
     * Resolved once at class load. adjustBottomMargin adds it to the bottom sheet's peek height.
     */
    public static final int generalGapSize = StringResources.getDimension(R.dimen.general_gap);

    /**
     * Registered in setupLogo and removed in onReleaseResources. Its arguments are ignored: it
     * reloads the logo for whatever record is current, on the UI thread.
     */
    public final BaseRemoteFileDownloader.DownloadListener2 logoListener = (reference, type) -> onLogoUpdated(reference, type);
    /**
     * Registered at the end of onViewReady and unregistered in clearRootView, so it lives as long
     * as the view. A changed message redraws the watchlist buttons on the UI thread after the base
     * handling.
     */
    public final ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver addToWatchlistReceiver =
            new ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
                @Override
                public void onChangedMessage(String message) {
                    super.onChangedMessage(message);
                    postToUi(this::refreshButtons);
                }

                @Override
                public void handleMessage(String msg) {
                    UiUtil.showMessage(getRootView(), msg);
                }

                public final void refreshButtons() {
                    refreshWatchlistButtonsStatic(ContractDetailsFragment.this);
                }
            };
    /**
     * Built lazily by getContractDetailsData. Code that reads the field directly sees null until
     * the first call to that getter; onCreateGuarded2 makes that call first.
     */
    public ContractDetailsViewModel contractDetailsData;
    public ChartPanel chart;
    /**
     * Stays false for as long as TradingDataInitializer.init returns false, so initTradingData
     * tries again on each refreshAll.
     */
    public boolean tradingInitialized = false;
    /**
     * Created in createContentView and cleared in clearRootView. Several methods use it without a
     * null check, so they need the view to exist.
     */
    public TopPanelHolder headerPanel;

    /**
     * The static helpers below forward to instance members. They are used as method references and
     * from the anonymous and inner classes.
     */
    public static boolean isFragmentSection(ContractDetailsSection it) {
        return it instanceof Fragment;
    }

    public static void applyRecord(Record record, ContractDetailsSection it) {
        it.onRecordUpdated(record);
    }

    public static ChartPanel getChart(ContractDetailsFragment detailsFragment) {
        return detailsFragment.chart;
    }

    public static ViewGroup getChartHolder(ContractDetailsFragment detailsFragment) {
        return detailsFragment.chartHolder;
    }

    public static boolean isOrderAllowed(ContractDetailsFragment detailsFragment) {
        return detailsFragment.canSwapOrder();
    }

    public static void tradeEventSide(ContractDetailsFragment detailsFragment, EventContractData.Side side) {
        detailsFragment.onTradeSide(side);
    }

    public static ContractDetailsViewModel getContractData(ContractDetailsFragment detailsFragment) {
        return detailsFragment.getContractDetailsData();
    }

    public static void onWatchlistSaved(ContractDetailsFragment detailsFragment, LocalWatchlist item) {
        detailsFragment.saveToWatchlist(item);
    }

    public static void openSwapDialog(ContractDetailsFragment detailsFragment) {
        detailsFragment.openSwapSheet();
    }

    public static void showToast(ContractDetailsFragment detailsFragment, String errorAddingToWatchlist) {
        detailsFragment.showSnackbar(errorAddingToWatchlist);
    }

    /**
     * For an event contract, the chart is turned off while the event contracts feature is on, even
     * if ChartUtils would support it. In every other case ChartUtils decides.
     */
    private boolean isChartEnabled() {
        Record record = getRecord();
        if (SecurityType.isEventContract(record.getAssetClass()) && FeaturesHelper.instance().isEventContractsEnabled()) {
            return false;
        }
        return ChartUtils.isChartSupported(record);
    }

    public static void refreshWatchlistButtonsStatic(ContractDetailsFragment detailsFragment) {
        detailsFragment.refreshWatchlistButtons();
    }

    public static void updateChartSize(ContractDetailsFragment detailsFragment, ViewGroup chartHolder) {
        detailsFragment.applyChartSize(chartHolder);
    }

    public static void applyRecordToSections(ContractDetailsFragment detailsFragment, Record record) {
        detailsFragment.updateSections(record);
    }

    public static String[] getSectionCodes() {
        return sectionCodeNames;
    }

    public static PersistentStoreBase getWatchlistPersistent() {
        return ActiveSession.getPersistentStore();
    }

    public static QuotePersistentItem buildEventContract(ComboContract contract, EventContractData.Side ecSide) {
        return new QuotePersistentItem.Builder(contract).setEventTrading(true).setEcSide(ecSide).build();
    }

    /**
     * This is also the value behind OrderPanelContext.canShowDetails, through isOrderAllowed.
     */
    private boolean canSwapOrder() {
        return getContractDetailsData().canShowDetails();
    }

    public static Control getAppSettings() {
        return Control.getInstance();
    }

    /**
     * Null-checks before release and then clears the field, so calling it again does nothing.
     */
    private void disposeBottomSheet() {
        if (accountBottomSheet != null) {
            accountBottomSheet.release();
        }
        this.accountBottomSheet = null;
    }

    public static boolean containsContract(QuotePersistentItem quoteItem, List additionalWatchlists) {
        return ActiveSession.containsQuote(quoteItem, additionalWatchlists);
    }

    /**
     * Does nothing unless the fragment is resumed. Otherwise it refreshes the buttons panel and
     * passes the record to each section that is a Fragment. It is reached from PlainRecordListener
     * on the UI thread.
     */
    private void updateSections(Record record) {
        if (!isResumed()) {
            return;
        }
        buttonsPanelAdapter.updatePanel();
        if (sectionFragments != null) {
            sectionFragments.stream().filter(ContractDetailsFragment::isFragmentSection).forEach(it -> applyRecord(record, it));
        }
    }

    private void bindSubscription() {
        // The cast needs obtainSubscription to return a BaseContractDetailsSubscription. In
        // onViewReady this runs after initSections, so sectionFragments is set by the time the
        // listener's field list is built.
        getContractDetailsData().attachState((BaseContractDetailsSubscription) obtainSubscription(), recordListener);
    }

    public static ContractDetailsSection asSection(Fragment it) {
        return (ContractDetailsSection) it;
    }

    public static boolean isSection(Fragment it) {
        return it instanceof ContractDetailsSection;
    }

    /**
     * Reads the record at the moment it runs, so a logo update always applies to the contract
     * shown now.
     */
    private void loadLogoForCurrentRecord() {
        loadCompanyLogo(getContractDetailsData().getRecord());
    }

    /**
     * Flips the activity-wide privacy flag, shows the new state on the clicked toggle, then
     * redraws every PrivacyModeTextView in the activity.
     */
    public static void togglePrivacyMode(BaseActivity activity, CheckableImageView toggle, View button) {
        boolean isChecked = !activity.isPrivacyModeEnabled();
        toggle.setChecked(isChecked);
        activity.setPrivacyModeEnabled(isChecked);
        PrivacyModeTextView.updateAll(activity);
    }

    @Override
    public void showMessage(String msg) {
        Activity activity = getActivity();
        // Returns early once the model has finished or the activity is gone or finishing, so no
        // fragment transaction runs on a dying host. Otherwise it shows a hidden child fragment
        // whose tag equals the message.
        if (getModel2().isFinished() || activity == null || activity.isFinishing()) return;
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentByTag(msg);
        if (f != null && !f.isVisible()) {
            fm.beginTransaction().show(f).commit();
        }
    }

    /**
     * Works only on the first stored watchlist, and only when it is a user watchlist. If that
     * watchlist needs syncing, the callback runs after the sync; otherwise it runs at once. On
     * success the chain is saveToWatchlist, then saveWatchlists, then addToWatchlistWithUi, then
     * toggleInWatchlist.
     */
    public final void addToWatchlist() {
        LocalWatchlist item = getWatchlistItem();
        if (!isWatchlistItem(item)) {
            return;
        }
        StringCallback cb = new StringCallback() {
            @Override
            public void onError2(String reason) {
                // A failure shows a snackbar and logs the reason, and nothing further is saved.
                showToast(ContractDetailsFragment.this, StringResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
                getLog().err(".onAddToWatchlist callback fail reason=" + reason);
            }

            @Override
            public void onResult(Object ignored) {
                onWatchlistSaved(ContractDetailsFragment.this, item);
            }
        };

        if (item.needsCcpSync()) {
            WatchlistToCcpStorageMgr.syncWatchlist(item.getWatchlistId(), cb, false);
        } else {
            cb.onResult(null);
        }
    }

    public final void saveToWatchlist(LocalWatchlist item) {
        // resolveWatchlist may return null. toggleInWatchlist drops null entries, so the add or
        // remove step is then skipped.
        final List items = Collections.singletonList(ActiveSession.resolveWatchlist(item));
        WatchlistToCcpStorageMgr.saveWatchlists(items, () -> addToWatchlistWithUi(items));
    }

    /**
     * Passed as a method reference to OrdersHeaderViewHolder in onViewReady, so clicks on an order
     * row open the bottom sheet order dialog.
     */
    public final void showSheetDialog(LiveOrderRow order) {
        bottomSheetHelper.onOrderItemClicked(getChildFragmentManager(), order);
    }

    public final void openSwapSheet() {
        SwapBottomSheetDialogFragment.showForMarketData(getRecord(), getParentFragmentManager());
    }

    /**
     * Writes the symbol info only when the security type from the record's code differs from the
     * stored value. This avoids a write on every refresh.
     */
    public final void syncContractSide() {
        ContractDetailsViewModel contractData = getContractDetailsData();
        SecurityType securityType = SecurityType.fromCode(getRecord().getSecTypeCode());
        if (!securityType.equals(contractData.getSymbolInfo())) {
            contractData.setSymbolInfo(securityType);
        }
    }

    @Override
    public boolean shouldReuseSubscription() {
        // Throws if no subscription exists. Otherwise the subscription is reused only when it
        // already covers the current record's contract.
        ContractDetailsSubscription3 subscription = getSubscription();
        if (subscription == null) {
            throw new IllegalStateException("Subscription was not found");
        }
        return subscription.isSameContract(getRecord());
    }

    /**
     * Uses the header panel's hash code as the request key and needs headerPanel to be set.
     * onLogoBitmap ignores a null bitmap.
     */
    public final void loadCompanyLogo(Record record) {
        CompanyLogoManager.getInstance().requestLogo(record, logoType, headerPanel.hashCode(), it -> onLogoBitmap(it));
    }

    /**
     * Toggle for hide all preferences values.
     */
    public void setupPrivacyToggles(boolean needShowToggles, BaseActivity activity) {
        // The toggles show only when the stored privacy setting is on and the caller passes true;
        // in every other case each toggle is hidden. Null entries in the toggle list are skipped.
        if (headerPanel != null) {
            for (CheckableImageView toggle : headerPanel.getPrivacyToggles()) {
                if (toggle == null) continue;
                if (ConfigStorage.INSTANCE.isPrivacyToggleEnabled() && needShowToggles) {
                    toggle.setChecked(activity.isPrivacyModeEnabled());
                    toggle.setOnClickListener((View v) -> togglePrivacyMode(activity, toggle, v));
                    toggle.setVisibility(View.VISIBLE);
                } else {
                    toggle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The field list for the main record is built from the base sets, each section's row flags,
     * the bottom sheet's section states and the permission view's fields. Event contract fields
     * are added when that feature is on, and one more flag when days-to-expiration is enabled.
     * bottomSheetHelper must be set.
     */
    public FlagSet collectQuoteFields() {
        FlagSet fields = new FlagSet(allFieldSets);
        final FlagSet filteredFields = new FlagSet();
        final SecurityType sectionType = SecurityType.fromCode(getRecord().getSecTypeCode());
        // True for stock kinds and for combination (BAG) contracts.
        boolean needFilterFieldSets = sectionType.isStockKind() || sectionType == SecurityType.BAG;
        if (sectionFragments != null) {
            for (ContractDetailsSection __section : sectionFragments) {
                FlagSet subSet = __section.getRowFlags();
                if (subSet != null) {
                    fields.merge(subSet);
                }
                if (needFilterFieldSets) {
                    FlagSet filteredFieldSet = __section.getHeaderFlags();
                    if (filteredFieldSet != null) {
                        filteredFields.merge(filteredFieldSet);
                    }
                }
            }
        }
        fields.merge(bottomSheetHelper.collectSectionStates());
        fields.merge(QuoteInfoPermissionView.defaultSpacing);
        if (FeaturesHelper.instance().isEventContractsEnabled()) {
            fields.merge(optionalFieldSet);
            fields.addAll(RecordUiUtils.tertiaryColumnIds);
        }
        if (getAppSettings().getSettings().isDaysToExpirationEnabled()) {
            fields.addFlag(MarketDataField.tag469);
        }
        return fields;
    }

    public final void showSnackbar(String text) {
        UiUtil.showMessage(getRootView(), text);
    }

    /**
     * Runs a repeating two-step cycle on the chart holder. On a global layout the listener removes
     * itself, requests another layout and posts the second step. That step sizes the chart to the
     * holder and then posts a step that registers the listener again.
     */
    public final void attachLayoutListener() {
        if (chartHolder != null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final ViewGroup chartParent = getChartHolder(ContractDetailsFragment.this);
                    if (chartParent == null) return;

                    // Removing the listener first stops requestLayout below from firing this
                    // callback again straight away.
                    chartParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (getChart(ContractDetailsFragment.this) == null) return;
                    chartParent.requestLayout();
                    // Posting puts the second step after the layout that was just requested, so
                    // the holder's width and height are up to date.
                    chartParent.post(() -> onSecondLayout(chartParent));
                }

                public final void onFirstLayout(final ViewGroup chartParent) {
                    chartParent.getViewTreeObserver().addOnGlobalLayoutListener(this);
                }

                // Does nothing once the chart is gone or the fragment has no host activity. In
                // both cases the listener is not registered again, and the cycle stops.
                public final void onSecondLayout(final ViewGroup chartParent) {
                    if (getChart(ContractDetailsFragment.this) == null) return;
                    if (getHostActivity() != null) {
                        getChart(ContractDetailsFragment.this).getChartOwnerView().onAttach(ContractDetailsFragment.this);
                        updateChartSize(ContractDetailsFragment.this, chartParent);

                        getChart(ContractDetailsFragment.this).getChartLayout().requestLayout();
                        // Listen for the next layout pass again
                        chartParent.post(() -> onFirstLayout(chartParent));
                    }
                }
            };
            // onStart detaches any earlier listener before calling this, so at most one listener
            // is registered on the holder.
            chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Order matters here. The view model is built first, which throws if there are no arguments,
     * because createSubscription inside obtainSubscription reads the record from it.
     */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        getContractDetailsData();
        getLog().info(".onCreateGuarded Contract details open for: " + getContractDetailsData().getDetailsModel(), true);
        obtainSubscription();
        initTradingData();
    }

    /**
     * Removes the listener only while the holder still exists, and then clears the field either
     * way. A second call does nothing.
     */
    public final void detachLayoutListener() {
        if (layoutListener != null) {
            if (chartHolder != null) {
                chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            layoutListener = null;
        }
    }

    /**
     * Throws when the host is not a BaseActivity. The header gets the activity's content frame as
     * its reference view and the current symbol info, and it must exist before setupPrivacyToggles
     * runs.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contract_details_3, container, false);
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            throw new IllegalStateException("Activity was not found");
        }
        FrameLayout referenceView = activity.getContentFrame();
        headerPanel = new TopPanelHolder(activity, getChildFragmentManager(), (ViewGroup) view, referenceView, getContractDetailsData().getSymbolInfo());
        quoteInfoPermission = new QuoteInfoPermissionView(view, getRecord(), false, false);
        setupPrivacyToggles(true, activity);
        adContainer = view.findViewById(R.id.gfis_ad_container);
        // The bottom sheet holder gets the ad container, whose bottom margin is later matched to
        // the sheet's peek height.
        bottomSheetHelper = new BottomSheet3ViewHolder((ViewGroup) view.findViewById(R.id.bottom_sheet), adContainer);
        return view;
    }

    /**
     * Undoes setupLogo's listener and releases the account bottom sheet.
     */
    @Override
    public void onReleaseResources() {
        super.onReleaseResources();

        CompanyLogoManager.getInstance().removeListener(logoListener);

        disposeBottomSheet();
    }

    /**
     * Order matters. The chart holder is looked up before createChart adds the chart into it. The
     * buttons panel and the sections exist before bindSubscription, so the first updates find
     * both. The receiver is registered last.
     */
    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        // requireViewById throws if the layout has no chart holder. When the chart is turned off,
        // the holder is hidden and chart stays null.
        chartHolder = (ViewGroup) view.requireViewById(R.id.chart_holder);
        if (isChartEnabled()) {
            chart = createChart();
        } else {
            chartHolder.setVisibility(View.GONE);
        }

        createButtonsPanel();
        initSections();
        bindSubscription();
        setupLogo();

        initButtons();
        updateTitleIfNeeded();
        setupFooter(view.findViewById(R.id.footer_impact));
        BaseUIUtil.setupLink((TextView) view.findViewById(R.id.disclaimer_link), null);
        bottomSheetHelper.setHeader(new OrdersHeaderViewHolder(this, this::showSheetDialog));
        bottomSheetHelper.setupSections(this, getContractDetailsData());
        registerReceiver();
    }

    /**
     * Subclasses fill the footer. The view passed in comes from findViewById and may be null if
     * the layout lacks it.
     */
    public abstract void setupFooter(View footer);

    /**
     * Builds the view model once from the fragment arguments and then returns that same instance.
     * It throws IllegalStateException when no arguments are set.
     */
    public final ContractDetailsViewModel getContractDetailsData() {
        if (contractDetailsData == null) {
            final Bundle args = getArguments();
            if (args == null) {
                throw new IllegalStateException("Can't create CD data. Fragment has not arguments");
            }
            contractDetailsData = new ContractDetailsViewModel(args);
        }
        return contractDetailsData;
    }

    /**
     * Only asks the bottom sheet header to re-announce its state, so it needs bottomSheetHelper to
     * be set.
     */
    @Override
    public void restoreState(Bundle state) {
        bottomSheetHelper.notifyHeaderState();
    }

    public RecordSnapshot getRecordListener() {
        return recordListener;
    }

    /**
     * Returns null when the chart is turned off or after clearRootView.
     */
    @Override
    public ChartTraderListener getChartDelegate() {
        return chart;
    }

    /**
     * Returns null when no child has the tag, or when the child does not implement
     * ContractDetailsSection; the second case is also logged.
     */
    public ContractDetailsSection findSectionFragment(String sectionCodeName) {
        Fragment f = getChildFragmentManager().findFragmentByTag(sectionCodeName);
        if (f instanceof ContractDetailsSection) {
            return (ContractDetailsSection) f;
        } else if (f != null) {
            getLog().err(".getSectionFragment fragment was found but it is not implement ContractDetailsSection interface. Fragment: " + f);
        }
        return null;
    }

    public Record getRecord() {
        return getContractDetailsData().getRecord();
    }

    /**
     * Reads the live child fragment list on each call, unlike the sectionFragments field, which is
     * built once.
     */
    public List getSectionFragments() {
        List list = new ArrayList();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ContractDetailsSection) {
                list.add((ContractDetailsSection) fragment);
            }
        }
        return list;
    }

    public RecordSnapshot getSecondaryRecordListener() {
        return plainRecordListener;
    }

    /**
     * Maps the panel's button ids to actions through an anonymous OrderPanelContext. The adapter
     * calls back into this fragment for the record, the activity and permissions.
     */
    public final void createButtonsPanel() {
        OrderPanelContext optionsTraderContext = new OrderPanelContext() {
            @Override
            public boolean isTradingAllowed() {
                return RecordUiUtils.isTradingAllowed(getRecord());
            }

            @Override
            public void onButtonClick(int buttonId) {
                if (buttonId == R.id.btn_buy) {
                    // 'B' opens the order form as a buy and 'S' as a sell; there is no structured
                    // source and no preselected account.
                    openOrderForm('B', false, null);
                } else if (buttonId == R.id.btn_sell) {
                    openOrderForm('S', false, null);
                } else if (buttonId == R.id.buy_yes) {
                    tradeEventSide(ContractDetailsFragment.this, EventContractData.Side.YES);
                } else if (buttonId == R.id.buy_no) {
                    tradeEventSide(ContractDetailsFragment.this, EventContractData.Side.NO);
                } else if (buttonId == R.id.event_trader_link) {
                    ContractDetailsActUtils.openEventTraderOrder(ContractDetailsFragment.this.getContext(),
                            getRecord().contractKey().conid(), false);
                } else if (buttonId == R.id.btn_swap) {
                    // The settings flag picks the web app swap over the native swap bottom sheet.
                    if (getAppSettings().useWebAppSwap()) {
                        getTable().openSwap(null);
                    } else {
                        openSwapDialog(ContractDetailsFragment.this);
                    }
                } else if (buttonId == R.id.btn_options) {
                    // The options button needs both a subscription and an activity. With in-app
                    // options on, the subscription refreshes its content; otherwise the external
                    // option chain opens for the record.
                    ContractDetailsSubscription3 subscription = getSubscription();
                    if (subscription == null) {
                        getLog().err("ImpactButtonsPanelAdapterProvider.onButtonClick can't process event. Subscription was not found");
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        getLog().err("ImpactButtonsPanelAdapterProvider.onButtonClick can't process event. Activity was not found");
                        return;
                    }
                    if (getAppSettings().getSettings().useInAppOptions()) {
                        subscription.refreshContent();
                    } else {
                        OptionsUtils.openOptionChain(getContractData(ContractDetailsFragment.this).getRecord(), activity, getLog());
                    }
                }
            }

            @Override
            public boolean canShowDetails() {
                return isOrderAllowed(ContractDetailsFragment.this);
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsFragment.this.getActivity();
            }

            @Override
            public Record getRecord() {
                return ContractDetailsFragment.this.getRecord();
            }

            @Override
            public boolean hasPosition() {
                return RecordUiUtils.isInPortfolio(getRecord());
            }

            @Override
            public View getButtonsPanel() {
                return ContractDetailsFragment.this.findViewById(R.id.buttons_panel);
            }
        };
        buttonsPanelAdapter = new ImpactButtonsPanelAdapter(optionsTraderContext);
    }

    /**
     * requireActivity throws if the fragment is detached. LocalBroadcastManager delivers only
     * within the app process.
     */
    public final void registerReceiver() {
        addToWatchlistReceiver.register(LocalBroadcastManager.getInstance(requireActivity()));
    }

    /**
     * The listener is added before any request, so an update that comes back is not missed. The
     * two-argument request needs a non-empty company conid and is sent once. loadCompanyLogo then
     * always asks with the header-keyed callback.
     */
    public final void setupLogo() {
        final Record record = getContractDetailsData().getRecord();
        CompanyLogoManager.getInstance().addListener(logoListener);
        if (StringUtils.isNotEmpty(record.getCompanyConid()) && !logoLoaded) {
            CompanyLogoManager.getInstance().requestLogo(record, logoType);
            logoLoaded = true;
        }
        loadCompanyLogo(record);
    }

    /**
     * Reports the header panel's active task, not the real visibility of the view.
     */
    public boolean isPanelVisible() {
        return headerPanel.hasActiveTask();
    }

    /**
     * Idempotent: the list is built once per fragment instance. MAIN sections come before
     * MAIN_TOP. Nulls from failed creation and fragments that are not ContractDetailsSection are
     * dropped by isSection, since instanceof is false for null.
     */
    public final void initSections() {
        if (sectionFragments != null) {
            return;
        }
        final Bundle args = getArguments();
        final ContractSelectedParcelable contractData = (args != null ? (ContractSelectedParcelable) args.getParcelable("atws.contractdetails.data") : null);
        // Unlike getContractDetailsData, this throws IllegalArgumentException when the parcelable
        // is absent under its key.
        if (contractData == null) {
            throw new IllegalArgumentException("Can't initialize sections. Contract details parceable data was not found");
        }

        final Record record = getRecord();
        final AppType appType = AppType.currentApp();
        final ContractDetailsViewModel data = getContractDetailsData();
        final SecurityType secType = SecurityType.fromCode(contractData.getSecTypeCode());

        // For each position, the descriptors give the sections for this app type, record and
        // security type. Each one is created or reused by tag, and peek wires it up while the list
        // is collected.
        sectionFragments = Stream.of(ContractDetails3SectionDescriptor.SectionPosition.MAIN,
                        ContractDetails3SectionDescriptor.SectionPosition.MAIN_TOP)
                .flatMap(it -> createSectionStream(appType, record, secType, data, it))
                .filter(ContractDetailsFragment::isSection).map(ContractDetailsFragment::asSection).peek(it -> initSection(record, it))
                .collect(Collectors.toList());
    }

    /**
     * headerPanel must be set here. A null watchlist list only makes refreshWatchlistButtons
     * return early.
     */
    public final void initButtons() {
        // It's ok if watchlistButtons == null, the called methods will handle it
        watchlistButtons = headerPanel.getWatchlistViews();
        refreshWatchlistButtons();
    }

    /**
     * An event contract with both YES and NO combo contracts counts as listed if either side's
     * item is in the list; otherwise the base item is checked. For example, an event contract
     * whose YES item is listed but whose NO item is not returns true. An empty list gives false in
     * both paths.
     */
    public final boolean hasWatchlistItem(QuotePersistentItem base, List watchlists) {
        final Record record = getRecord();
        final ComboContract conA = record.getYesContract();
        final ComboContract conB = record.getNoContract();
        if (!record.isEventContract() || conA == null || conB == null) {
            return CommonUtils2.hasItems(watchlists) && containsContract(base, watchlists);
        } else {
            QuotePersistentItem yesItem = buildEventContract(conA, EventContractData.Side.YES);
            QuotePersistentItem noItem = buildEventContract(conB, EventContractData.Side.NO);
            return (CommonUtils2.hasItems(watchlists) && (containsContract(yesItem, watchlists) || containsContract(noItem, watchlists)));
        }
    }

    /**
     * Only user watchlists qualify: non-null, not predefined, and of page type WATCHLIST.
     * Predefined lists never get the add or remove button.
     */
    public final boolean isWatchlistItem(LocalWatchlist item) {
        return item != null && !item.isPredefined() && item.getPageType() == QuotePageType.WATCHLIST;
    }

    /**
     * The data source is set before the record.
     */
    public final void initSection(Record record, ContractDetailsSection fragment) {
        fragment.setDataSource(this);
        fragment.setRecord2(record);
    }

    /**
     * Also wires up sections that the FragmentManager re-attaches after recreation, which never
     * pass through initSection. The orders fragment gets the record through its own setter as
     * well.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof ContractDetails3OrdersFragment) {
            ((ContractDetails3OrdersFragment) fragment).setRecord(getContractDetailsData().getRecord());
        }
        if (fragment instanceof ContractDetailsSection) {
            ContractDetailsSection section = (ContractDetailsSection) fragment;
            section.setDataSource(this);
            section.setRecord2(getContractDetailsData().getRecord());
        }
    }

    @Override
    public void onStart() {
        // Detaching first means a repeated start cannot stack a second listener. A new listener is
        // attached only when a chart exists.
        super.onStart();
        detachLayoutListener();
        if (chart != null) {
            attachLayoutListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        detachLayoutListener();
    }

    /**
     * The descriptor builds the fragment arguments from the section and the view model before the
     * fragment is created or reused.
     */
    public final Fragment createSectionFragment(ContractDetails3SectionDescriptor.SectionPosition position, ContractDetailsViewModel data, ContractDetails3Section section) {
        final Bundle bundle = ContractDetails3SectionDescriptor.prepareFragmentBundle(section, data);
        return createSectionFragmentInternal(section, position, bundle);
    }

    /**
     * The tag joins the position and the section, so the same section in MAIN and MAIN_TOP gives
     * two separate fragments. An existing fragment with that tag is returned as-is, without new
     * arguments.
     */
    public final Fragment createSectionFragmentInternal(ContractDetails3Section section, ContractDetails3SectionDescriptor.SectionPosition position, Bundle bundle) {
        final String tag = ContractDetails3SectionDescriptor.fragmentTagName(position, section);
        final Class clazz = section.getFragmentClass();
        final FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            // create new fragment and add it to container
            try {
                // Reflective creation needs a public no-argument constructor. Any exception is
                // logged and null is returned, and initSections then filters that null out.
                fragment = (Fragment) clazz.newInstance();
                fragment.setArguments(bundle);
                FragmentTransaction ft = fragmentManager.beginTransaction().add(section.getSpecificContainerId(), fragment, tag);
                if (section.getEnabled()) {
                    ft.hide(fragment);
                }
                // commitNow attaches the fragment at once, so onAttachFragment runs before the
                // fragment is returned and added to the list.
                ft.commitNow();
                return fragment;
            } catch (Exception e) {
                getLog().err(".addChildFragmentIfNeeded can't instantiate fragment for name: " + clazz.getName() + "\nException: " + e.getMessage());
                return null;
            }
        }
        return fragment;
    }

    /**
     * The stream is lazy; fragments are created only when initSections collects it.
     */
    public final Stream<Fragment> createSectionStream(AppType appType, Record record, SecurityType secType, ContractDetailsViewModel data, ContractDetails3SectionDescriptor.SectionPosition position) {
        return ContractDetails3SectionDescriptor.descriptors(appType, record, secType, position).map(it -> createSectionFragment(position, data, it));
    }

    /**
     * Flips the activity privacy flag once, sets every header toggle to the new state and redraws
     * the privacy text views. headerPanel must be set.
     */
    public void togglePrivacyForSections(BaseActivity activity) {
        boolean isChecked = !activity.isPrivacyModeEnabled();
        for (CheckableImageView toggle : headerPanel.getPrivacyToggles()) {
            toggle.setChecked(isChecked);
            activity.setPrivacyModeEnabled(isChecked);
        }
        PrivacyModeTextView.updateAll(activity);
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Forwards the loading state to the subscription as child navigation. With no subscription it
     * logs and does nothing.
     */
    @Override
    public void setLoading2(boolean isLoading) {
        ContractDetailsSubscription3 subscription = getSubscription();
        if (subscription == null) {
            getLog().err(".childNavigation can't process. Subscription was not found");
            return;
        }
        subscription.setChildNavigation(isLoading);
    }


    @Override
    public Dialog createDialog(int id, Bundle bundle, Activity activity) {
        // The base class gets the first chance. Only when it returns null and the fragment is
        // attached are the child fragments searched for a dialog with that id.
        Dialog dialog = super.createDialog(id, bundle, activity);
        if (dialog == null && isAdded()) {
            final FragmentManager fragmentManager = getChildFragmentManager();
            return findDialogInFragments(fragmentManager.getFragments(), id, bundle, activity);
        }
        return dialog;
    }

    /**
     * Both arguments are ignored. The reload is posted so that it runs on the UI thread.
     */
    public final void onLogoUpdated(String reference, String type) {
        postToUi(this::loadLogoForCurrentRecord);
    }

    /**
     * Has two modes. With the global trader setting on, every button shows the add icon and opens
     * the multi-watchlist picker. Otherwise the buttons change only when the first watchlist is a
     * user watchlist: the icon and description show whether the contract is in it, and a click
     * toggles membership. If not, the buttons stay as they were.
     */
    public final void refreshWatchlistButtons() {
        if (watchlistButtons == null) return;

        if (AllowedFeatures.isGlobalTraderSettingEnabled()) {
            Drawable drawable = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_watchlist_add);
            for (ImageView button : watchlistButtons) {
                button.setImageDrawable(drawable);
                BaseUIUtil.setVisible(button, true);
                button.setOnClickListener(this::onAddWatchlistClick);
            }
        } else {
            final LocalWatchlist localWatchlist = getWatchlistItem();
            final QuotePersistentItem item = getContractDetailsData().getContractDetailsData().getQuoteItem();
            if (isWatchlistItem(localWatchlist)) {
                boolean hasItem = hasWatchlistItem(item, localWatchlist.getItems());
                Drawable drawable = AppCompatResources.getDrawable(requireContext(), hasItem ? R.drawable.ic_select_checked : R.drawable.ic_select_add);
                for (ImageView button : watchlistButtons) {
                    button.setImageDrawable(drawable);
                    button.setContentDescription(StringResources.getString(hasItem ? R.string.REMOVE_FROM_WATCHLIST : R.string.IMPACT_ADD_TO_WATCHLIST));
                    button.setOnClickListener(this::onRemoveWatchlistClick);
                    button.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void clearRootView() {
        // Drops view references and resets the bottom sheet before the base clears the root view.
        // Null checks elsewhere rely on these fields going null here. requireActivity throws if
        // the fragment is already detached.
        headerPanel = null;
        if (bottomSheetHelper != null) {
            bottomSheetHelper.reset();
            bottomSheetHelper = null;
        }
        adContainer = null;
        chartHolder = null;
        chart = null;
        addToWatchlistReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()));
        super.clearRootView();
    }

    /**
     * Acts only while the sheet is collapsed and the fragment is resumed, and only if the view has
     * margin layout params. For example, a peek height of 120 px and a gap of 16 px give a bottom
     * margin of 136 px, so the collapsed sheet does not cover the content.
     */
    public void adjustBottomMargin(View scrollView, BottomSheet3ViewHolder sheetHelper) {
        final int state = sheetHelper.getState();
        if (state == BottomSheetBehavior.STATE_COLLAPSED && isResumed()) {
            ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.bottomMargin = (sheetHelper.getBehavior().getPeekHeight() + generalGapSize);
                scrollView.setLayoutParams(marginParams);
            }
        }
    }

    /**
     * Uses the holder's laid-out size, which is 0 before the first layout pass. For that reason it
     * is called from the layout listener's second step.
     */
    public final void applyChartSize(final ViewGroup chartParent) {
        if (chart == null) return;
        int chartWidth = chartParent.getWidth();
        int chartHeight = chartParent.getHeight();
        chart.setSize(chartWidth, chartHeight);
    }

    /**
     * Pushes the record to every section and then shows or hides each one. For event contracts
     * with the feature on, a non-empty sections map replaces the allowed list with its keys, each
     * passed through CdSectionWrapperId.prefixId. The bottom sheet gets the record last.
     */
    public final void updateChildFragments(Record record) {
        FragmentManager fm = getChildFragmentManager();
        String recordId = record.getSectionsId();
        List allowedSections = record.getAllowedSections();
        if (SecurityType.isEventContract(record.getAssetClass()) && FeaturesHelper.instance().isEventContractsEnabled()) {
            Map sectionsMap = record.getSectionsMap();
            if (sectionsMap != null) {
                Collection<String> sectionKeys = sectionsMap.keySet();
                if (CommonUtils2.hasItems(sectionKeys)) {
                    allowedSections = (List) sectionKeys.stream().map(CdSectionWrapperId::prefixId).collect(Collectors.toList());
                }
            }
        }
        if (sectionFragments != null) {
            for (ContractDetailsSection s : sectionFragments) {
                if (s instanceof Fragment) {
                    Fragment f = (Fragment) s;
                    BaseSubscription subscription = s.getSubscription();
                    s.setRecord2(record);
                    // With no sections id, a hidden section is shown and subscribed when it
                    // reports itself visible and its getSsoParams value is in the allowed list.
                    // With an id, only a hidden, visible-flagged section whose getSsoParams equals
                    // the GT_MONOLITH code name is shown. Otherwise a visible section missing from
                    // the allowed list is hidden and unsubscribed.
                    if (recordId == null) {
                        if (allowedSections != null &&
                                !f.isVisible() &&
                                s.isSectionVisible() &&
                                allowedSections.contains(s.getSsoParams())) {
                            // commitNow applies the change at once, so isVisible is current for
                            // the next check. A BaseFragmentHost subscribes through its footer;
                            // other sections switch their subscription on directly.
                            fm.beginTransaction().show(f).commitNow();
                            if (subscription != null) {
                                if (f instanceof BaseFragmentHost) {
                                    ((BaseFragmentHost) f).getFooter().subscribe();
                                } else {
                                    subscription.setActive(true);
                                }
                            } else {
                                getLog().err(".updateChildFragments. Can't subscribe fragment: " + f + " due subscription is null");
                            }
                        }
                    } else if (ContractDetails3SectionDescriptor.GT_MONOLITH.codeName().equals(s.getSsoParams()) && !f.isVisible() && s.isSectionVisible()) {
                        fm.beginTransaction().show(f).commitNow();
                        if (subscription != null) {
                            subscription.setActive(true);
                        } else {
                            getLog().err(".updateChildFragments. Can't subscribe fragment: " + f + " due subscription is null");
                        }
                    } else if (allowedSections != null && f.isVisible() && !allowedSections.contains(s.getSsoParams())) {
                        fm.beginTransaction().hide(f).commitNow();
                        if (subscription != null) {
                            if (f instanceof BaseFragmentHost) {
                                ((BaseFragmentHost) f).getFooter().unsubscribe();
                            } else {
                                subscription.setActive(false);
                            }
                        } else {
                            getLog().err(".updateChildFragments. Can't unsubscribe fragment: " + f + " due subscription is null");
                        }
                    }
                }
            }
        }
        bottomSheetHelper.updateRecord(record);
    }

    /**
     * The field list for the plain record is the sections' header flags, the bottom sheet's
     * section summaries and two fixed flags. bottomSheetHelper must be set.
     */
    public FlagSet collectFields() {
        FlagSet result = new FlagSet();
        if (sectionFragments != null) {
            for (ContractDetailsSection fragment : sectionFragments) {
                FlagSet filteredFieldSet = fragment.getHeaderFlags();
                if (filteredFieldSet != null) {
                    result.merge(filteredFieldSet);
                }
            }
        }
        result.merge(bottomSheetHelper.collectSectionSummaries());
        result.addFlag(MarketDataField.tag50);
        result.addFlag(MarketDataField.tag14);
        return result;
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        ContractDetailsSubscription3 subscription = getSubscription();
        if (chart != null && subscription != null) {
            // Stores the chart state in the activity's saved-state bundle. onResumeGuarded reads
            // it back from the same place.
            Bundle outState = subscription.getBaseActivity().getSavedState();
            chart.saveState(outState);
        }

        // headerPanel must exist. The account sheet is released here, and the next resume creates
        // a new one.
        headerPanel.update(getRecord());
        disposeBottomSheet();
    }

    /**
     * Throws when there is no subscription or no activity. The anonymous ChartPanel adds the
     * toolbar's top margin to its height: for example, a base of 48 px and a margin of 8 px give
     * 56 px. The toolbar's layout params must be margin params for the cast to work.
     */
    public final ChartPanel createChart() {
        ContractDetailsSubscription3 subscription = getSubscription();
        if (subscription == null) {
            throw new IllegalStateException("Can't create chart. Subscription is null");
        }
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            throw new IllegalStateException("Can't create chart. Activity is null");
        }

        ChartSubscription bActivity = subscription.getBaseActivity();
        ChartPanel chartPanel = new ChartPanel(fragmentActivity,
                chartHolder,
                false,
                bActivity,
                ChartView.Mode.impactApp,
                getRecord()) {
            @Override
            public int getToolbarHeight() {
                int topMargin = ((ViewGroup.MarginLayoutParams) getChartLayout().findViewById(R.id.chart_toolbar)
                        .getLayoutParams()).topMargin;
                return super.getToolbarHeight() + topMargin;
            }
        };
        View chartLayout = chartPanel.getChartLayout();
        chartHolder.addView(chartLayout);
        // ChartBalloonWrapper reads the fragment's root view when it is built, so the view must
        // already exist here.
        chartPanel.getChartViewInstance().setBalloonListener(new ChartBalloonWrapper());
        return chartPanel;
    }


    /**
     * Refresh all content.
     */
    public void refreshAll() {
        if (isResumed()) {
            updateTitleIfNeeded();
            if (adContainer != null && bottomSheetHelper != null) {
                adjustBottomMargin(adContainer, bottomSheetHelper);
            }
            // Subscribe to the plain record if it is not subscribed yet
            Record rec = getRecord();
            ContractDetailsSubscription3 subscription = getSubscription();
            String conid = rec.conid();
            if (subscription != null && subscription.getRecord9() == null && StringUtils.isNotEmpty(conid)) {
                subscription.bindRecord(getAppSettings().getRecordByConid(conid), plainRecordListener, true);
            }

            headerPanel.update(rec);
            if (quoteInfoPermission != null) quoteInfoPermission.refresh(rec);
            if (chart != null) chart.onRecordChanged(rec);

            buttonsPanelAdapter.updatePanel();

            // The same once-only logo request as in setupLogo, but this one checks the record's
            // conid rather than its company conid.
            if (StringUtils.isNotEmpty(rec.getConid()) && !logoLoaded) {
                CompanyLogoManager.getInstance().requestLogo(rec, logoType);
                logoLoaded = true;
            }
            updateChildFragments(rec);
        }

        syncContractSide();
        initTradingData();
    }

    public final void onTradeSide(EventContractData.Side side) {
        // Reads the field directly. onCreateGuarded2 has already built it through
        // getContractDetailsData.
        ContractDetailsActUtils.openEventContractOrder(side, contractDetailsData, this);
    }

    /**
     * action is 'B' or 'S' from the buttons panel. The order activity gets the record, the
     * account, and the details model's own data.
     */
    public void openOrderForm(char action, boolean fromStructured, AccountSummaryData selectedConId) {
        ContractDetailsActUtils.startOrderActivity(this, getRecord(), selectedConId, getContractDetailsData().getContractDetailsData(), action, fromStructured);
    }

    /**
     * The result is stored, so once init succeeds later calls skip it, and a failed attempt is
     * retried on the next call.
     */
    public final void initTradingData() {
        if (!tradingInitialized) {
            tradingInitialized = TradingDataInitializer.init(TwsApp.getInstance(), getRecord(), getLog());
        }
    }

    @Override
    public ContractDetailsSubscription3 createSubscription(BaseSubscription.SubscriptionKey key, Object... additionArgs) {
        // The extra arguments are ignored; the subscription is keyed by the record from the view
        // model.
        return new ContractDetailsSubscription3(key, getRecord());
    }

    /**
     * Logs and returns when there is no context or the view model has not been built yet.
     * Otherwise headerPanel must be set.
     */
    public final void updateTitleIfNeeded() {
        Context context = getContext();
        if (context == null) {
            getLog().err(".updateTitleIfNeeded failed. Context was not found");
            return;
        }
        if (contractDetailsData == null) {
            getLog().err(".updateTitleIfNeeded failed. Contract details data was not initialized");
            return;
        }
        headerPanel.updateSymbolExchange(getRecord(), getContractDetailsData().getSymbolInfo(),
                getContractDetailsData().getDetailsModel().getExchange(),
                BaseUIUtil.getSymbolTitle(context, contractDetailsData.getRecord()));
    }

    @Override
    public void onResumeGuarded() {
        // Brings back the chart state saved in onRefreshed. A new account bottom sheet is then
        // built for the bottom sheet view on each resume.
        super.onResumeGuarded();
        ContractDetailsSubscription3 subscription = getSubscription();
        if (chart != null && subscription != null) {
            final Bundle state = subscription.getBaseActivity().getSavedState();
            chart.restoreState(state);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            accountBottomSheet = new Oe2AccountSection(activity, findViewById(R.id.bottom_sheet));
        }
    }

    /**
     * Returns an empty list instead of null when there is no header.
     */
    public List getHeaderViews() {
        return (headerPanel != null ? headerPanel.getFeedbackViews() : new ArrayList<View>());
    }

    /**
     * Returns the first stored watchlist, or null when the store is absent or holds no watchlists.
     * For example, if the store holds [A, B], A is returned.
     */
    public final LocalWatchlist getWatchlistItem() {
        PersistentStoreBase store = getWatchlistPersistent();
        if (store != null) {
            List watchlists = store.getWatchlists();
            if (!watchlists.isEmpty()) {
                return (LocalWatchlist) watchlists.get(0);
            }
        }
        return null;
    }

    /**
     * Resolves the given watchlists, drops nulls and works on the first resolved one; it does
     * nothing if none resolve. Membership decides between REMOVE and ADD.
     */
    public final void toggleInWatchlist(List watchlists) {
        List resolved = new ArrayList<>();
        for (LocalWatchlist watchlist : (List<LocalWatchlist>) watchlists) {
            LocalWatchlist resolvedWatchlist = ActiveSession.resolveWatchlist(watchlist);
            if (resolvedWatchlist != null) {
                resolved.add(resolvedWatchlist);
            }
        }
        if (!resolved.isEmpty()) {
            LocalWatchlist watchlist = (LocalWatchlist) resolved.get(0);
            QuotePersistentItem item = getContractDetailsData().getContractDetailsData().getQuoteItem();
            boolean hasItem = hasWatchlistItem(item, watchlist.getItems());
            ContractSelector.QuickAddToWatchlist action;
            if (hasItem) {
                action = ContractSelector.QuickAddToWatchlist.REMOVE;
            } else {
                action = ContractSelector.QuickAddToWatchlist.ADD;
            }
            Record record = getRecord();
            ComboContract yesContract = record.getYesContract();
            ComboContract noContract = record.getNoContract();
            // For an event contract with both sides, both items are removed together when either
            // is already listed. If neither is, a choice dialog lets the user pick a side, and the
            // method returns before the single-item path.
            if (record.isEventContract() && !StringUtils.isNull(yesContract) && !StringUtils.isNull(noContract)) {
                List eventItems = Arrays.asList(buildEventContract(yesContract, EventContractData.Side.YES),
                        buildEventContract(noContract, EventContractData.Side.NO));
                if (hasItem) {
                    ImpactQuotesUtils.addContractsToWatchlist(eventItems, action, LocalBroadcastManager.getInstance(requireContext()));
                } else {
                    AddToWatchlistChoiceDialog.showDialog(eventItems, requireContext(), getChildFragmentManager());
                }
                return;
            }
            ImpactQuotesUtils.addContractsToWatchlist(Collections.singletonList(item), action,
                    LocalBroadcastManager.getInstance(requireContext()));
        }
    }

    public final void addToWatchlistWithUi(List watchlists) {
        // runOnUiThread means toggleInWatchlist does its UI work on the main thread, whichever
        // thread the storage callback used.
        BaseUIUtil.runOnUiThread(() -> toggleInWatchlist(watchlists));
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        // If the base logic does not launch the requested activity, the swap sheet opens instead,
        // and true is still returned.
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "ContractDetailsFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean launchRequestedActivity(Activity activity, Intent intent) {
                if (super.launchRequestedActivity(activity, intent)) {
                    return true;
                }
                openSwapDialog(ContractDetailsFragment.this);
                return true;
            }
        };
    }

    public final void onLogoBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            headerPanel.setCompanyLogo(bitmap);
        }
    }

    /**
     * Ignored while the fragment is detached.
     */
    public final void onAddWatchlistClick(View view) {
        if (getActivity() != null) {
            AddToWatchlistsHelper.addRecordToWatchlists(getRecord(), getChildFragmentManager(), requireContext(),
                    getContractDetailsData().getContractDetailsData().getQuoteItem(), false);
        }
    }

    /**
     * Despite its name, this runs the whole toggle chain, so a click adds the contract when it is
     * absent and removes it when it is present.
     */
    public final void onRemoveWatchlistClick(View view) {
        addToWatchlist();
    }

    /**
     * The partitions are the section codes, plus one extra flag when the client has daily P&L
     * enabled. Every update posts a full refresh, and the field list is rebuilt on each call, so
     * it reflects the current sections.
     */
    public class SectionRecordListener implements RecordSnapshot {

        @Override
        public PartitionFlags getPortfolio() {
            final PartitionFlags flags = new PartitionFlags(getSectionCodes());
            if (Client.getInstance2().isDailyPnlEnabled()) {
                flags.add("dpl");
            }
            return flags;
        }

        @Override
        public void onRecordUpdate(Record record) {
            postToUi(ContractDetailsFragment.this::refreshAll);
        }

        @Override
        public FlagSet getFields() {
            return collectQuoteFields();
        }
    }

    /**
     * Asks for no portfolio partitions. Its updates go only to the sections, on the UI thread.
     */
    public class PlainRecordListener implements RecordSnapshot {

        @Override
        public void onRecordUpdate(Record record) {
            postToUi(() -> updateRecord(record));
        }

        @Override
        public FlagSet getFields() {
            return collectFields();
        }

        @Override
        public PartitionFlags getPortfolio() {
            return null;
        }

        public final void updateRecord(Record record) {
            applyRecordToSections(ContractDetailsFragment.this, record);
        }
    }

    /**
     * Caches the balloon's value views and theme colours once, at construction. Throws if the root
     * view does not exist yet.
     */
    public class ChartBalloonWrapper implements ChartView.BalloonListener {
        public final View balloon;
        public final TextView openView;
        public final TextView closeView;
        public final TextView highView;
        public final TextView lowView;
        public final TextView changeView;
        public final TextView volumeView;
        public final int positiveColor;
        public final int negativeColor;
        public final int secondaryColor;

        public ChartBalloonWrapper() {
            final View frameLayout = getRootView();
            if (frameLayout == null) {
                throw new IllegalStateException("Can't initialize ChartBalloonWrapper. Root view was not found");
            }
            balloon = frameLayout.findViewById(R.id.balloon);
            openView = balloon.findViewById(R.id.open);
            closeView = balloon.findViewById(R.id.close);
            highView = balloon.findViewById(R.id.high);
            lowView = balloon.findViewById(R.id.low);
            changeView = balloon.findViewById(R.id.change_percent);
            volumeView = balloon.findViewById(R.id.volume);
            Context context = frameLayout.getContext();
            positiveColor = BaseUIUtil.getColorFromTheme(context, R.attr.positive);
            negativeColor = BaseUIUtil.getColorFromTheme(context, R.attr.negative);
            secondaryColor = BaseUIUtil.getColorFromTheme(context, R.attr.secondary_text);
        }

        @Override
        public void show13(boolean visible) {
            // A missing subscription or time series key is logged, and visibility is left
            // unchanged.
            final ContractDetailsSubscription3 subscription = getSubscription();
            if (subscription == null) {
                getLog().err("ChartBalloonWrapper.show Failed. Subscription was not found");
                return;
            }
            ChartData chartData = subscription.getBaseActivity().getTimeSeriesKey();
            if (chartData == null) {
                getLog().err("ChartBalloonWrapper.show Failed. TimeSeriesKey was not found");
                return;
            }
            // In NO_BALLOON mode the balloon's visibility is never changed.
            if (chartData.getMode() != SeriesMode.NO_BALLOON) {
                UiUtil.setVisibleOrGone(balloon, visible);
            }
        }

        @Override
        public void onBarSelected(BarGraphPainter.BarInfo barGraphPainter) {
            BarGraphPainter.BarInfo.Values info = barGraphPainter.getValues();
            if (info != null) {
                // The values are filled in 100 ms later through the balloon's message queue. A bar
                // with no values is ignored.
                balloon.postDelayed(() -> fillBalloon(info), 100);
            }
        }

        public final void fillBalloon(BarGraphPainter.BarInfo.Values info) {
            final String open = info.getOpen();
            final String close = info.getClose();
            final String high = info.getHigh();
            final String low = info.getLow();
            final String change = info.getChange();
            final String volume = info.getVolume();
            openView.setText(open);
            openView.requestLayout();
            // The open view and its parent get a layout request after the text changes.
            ViewParent openParent = openView.getParent();
            if (openParent != null) {
                openParent.requestLayout();
            }

            closeView.setText(close);
            highView.setText(high);
            lowView.setText(low);
            volumeView.setText(volume);
            changeView.setText(change);
            // The colour follows the sign prefix: "+1.25%" uses the positive colour, "-0.40%" the
            // negative one, and text such as "0.00%" the secondary colour.
            changeView.setTextColor(change.startsWith("+") ? positiveColor : (change.startsWith("-") ? negativeColor : secondaryColor));
            balloon.requestLayout();
        }
    }
}
