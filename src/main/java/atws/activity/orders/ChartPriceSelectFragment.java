/*
 * Shows a chart in price-select mode above an order preview header and a two-button price-type
 * selector, so that chart trader lines can set an order's prices. Order changes come in through
 * onOeChange. It decides whether chart trading applies, sets up the selector and passes the order
 * to the chart trader model while inOeChange is set. Line moves come back through
 * chartTraderListener, which is added on resume and removed on refresh. They are replayed on the
 * UI thread into onChartTraderChange2, which pushes changed prices to the ChartPriceCallbacks
 * provider. applyAlpha fades the panel as it slides and records whether the selector is fully
 * shown, which decides whether line prices are pushed. The chart subscription starts only after
 * the container's first layout, so the chart is sized from a measured container.
 */
package atws.activity.orders;

import app.contracts.SecurityType;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderPreviewPanel;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartPriceCallbacks;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLinePriceType;
import atws.shared.chart.ChartTraderLineType;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartView;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import control.Control;
import control.ExchangeUtils;
import control.Record;

import app.quoteinfo.ui.SnapshotDialog;

import app.contract.selection.ContractSelectedParcelable;

import app.logging.StringUtils;

import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import org.json.JSONException;

import utils.CommonUtils2;

public class ChartPriceSelectFragment<PA extends BaseActivity> extends BaseFragment<ChartPriceSelectSubscription> implements ChartSubscription.ChartProvider {

    /**
     * Set only by onOeChange from isChartTraderSupported2. While false, onChartTraderChange2
     * ignores every line change.
     */
    public boolean chartTraderSupported;
    /**
     * Built in onCreateGuarded2 from the host intent. The chart panel, the header, the settings
     * dialog and createSubscription all read it, so it must be set before they run.
     */
    public Record contractRecord;

    /**
     * Created in createContentView, then destroyed and set to null in onReleaseResources. Most
     * callers check for null because of that.
     */
    public ChartPanel chartView;
    public ViewGroup chartContainer;

    public OrderPreviewPanel priceHeader;
    public PriceSelector priceSelector;

    /**
     * Holds the last dialog that createDialog built, so dismissSettingsDialog can close it if it
     * is still showing.
     */
    public ChartSettingsDialog settingsDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that runs onCreateGuarded2.
     * onOeChange uses it to defer resizing the chart until after a layout pass.
     */
    public Handler handler;

    /**
     * Stays null until setPriceSelectProvider is called. While it is null, onOeChange does nothing
     * and onChartTraderChange2 pushes no prices. onArrowClick expects it to be set.
     */
    public ChartPriceCallbacks priceSelectProvider;

    /**
     * True only while onOeChange hands the order to the chart trader. Line changes that this call
     * raises synchronously are then not echoed back to the provider as user edits.
     */
    public boolean inOeChange;

    /**
     * applyAlpha sets this to true only when the alpha it applies to the selector is exactly 1,
     * meaning its input was 0. Line prices are pushed only while it is true.
     */
    public boolean slidePanelPriceSelectorVisible;

    /**
     * The chart trader may report changes from any thread. The change is replayed on the UI
     * thread, and it is dropped if the fragment has no activity.
     */
    public ChartDebug.ChartTraderChangeListener chartTraderListener = new ChartDebug.ChartTraderChangeListener() {
        @Override
        public void onLineChanged(final ChartTraderLine line, MotionEvent e) {
            final Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChartTraderChange2();
                    }
                });
            }
        }
    };

    public void dismissSettingsDialog() {
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }

    /**
     * Returns true only when every check passes: a host activity exists, the order is not an
     * active trailing stop limit, it is editable, the auth store allows chart trader, the order
     * type and the contract are supported, the security type is not BAG and the order does not
     * support algo orders. For example, an active trailing stop limit order returns false before
     * the intent is read.
     */
    public boolean isChartTraderSupported2(OrderEntryDataHolder orderEntryDataHolder) {
        Activity act = getHostActivity();
        if (act == null) {
            return false;
        }
        OrderTypeToken orderType = orderEntryDataHolder.getOrderType();
        boolean orderTypeSupported = ChartDebug.isOrderTypeSupported(orderType);
        boolean contractSupported = ChartDebug.isContractSupported(contractRecord);
        if (orderType == OrderTypeToken.TRAILING_STOP_LIMIT && orderEntryDataHolder.isActiveOrder()) {
            return false;
        }
        Intent intent = act.getIntent();
        // The security type code comes from the host activity's intent, not from contractRecord.
        ContractSelectedParcelable contractSelectedParcelable = ContractSelectedParcelable.requireFromIntent(intent);
        String conidExch = contractSelectedParcelable.getSecTypeCode();
        boolean BagOrCloseSide = StringUtils.equals(SecurityType.BAG.getCode(), conidExch);
        // chart trader should be acceptable for editable orders only
        boolean editable = orderEntryDataHolder.hasValidOrder() || orderEntryDataHolder.containsAllIds(ChartDebug.getPriceIds(orderType));
        boolean allowOnSecType = Control.getInstance().getAuthStore().isChartTraderAllowed();
        // The log line is built only when chart logging is on, to avoid formatting on every order
        // change.
        if (ChartDebug.isLogEnabled()) {
            String format = String.format("isChartTraderSupported() conidExch=%s; orderTypeSupported=%s; contractSupported=%s; editable=%s; isBagOrCloseSide=%b; allowFeature=%s", contractRecord.getConidExch(), orderTypeSupported, contractSupported, editable, BagOrCloseSide, allowOnSecType);
            getLog().log(format);
        }
        return editable && allowOnSecType && orderTypeSupported && contractSupported && !BagOrCloseSide && !orderEntryDataHolder.supportsAlgoOrders();
    }

    public final void onChartTraderChange2() {
        boolean doLogging = ChartDebug.isLogEnabled();
        if (doLogging) {
            CommonUtils2.logInfo("ChartPriceSelectFragment.onChartTraderChange() inOeChange=" + inOeChange);
        }
        if (inOeChange) {
            return;
        }
        if (!chartTraderSupported) {
            return;
        }
        // Without a price rule from the chart subscription the change is ignored with a warning,
        // and no price or selector state changes.
        if (getChartSubscription().getPriceRule() != null) {
            List<ChartTraderLine> lines = getChartTrader().getLines();
            ChartPriceCallbacks priceSelectProvider1 = getPriceSelectProvider();
            if (doLogging) {
                CommonUtils2.logInfo(" lines=" + lines + "; priceSelectProvider=" + priceSelectProvider1);
            }
            if (priceSelectProvider1 != null) {
                for (ChartTraderLine line : lines) {
                    if (doLogging) {
                        CommonUtils2.logInfo("  line=" + line);
                    }
                    // Only price lines matter here; other line types are skipped.
                    if (line.getType() == ChartTraderLineType.price) {
                        boolean isGuessPrice = line.isGuessPrice();
                        ChartTraderLinePriceType priceType = line.getPriceType();
                        if (doLogging) {
                            CommonUtils2.logInfo("    priceType=" + priceType + "; isGuessPrice=" + isGuessPrice + "; m_isSlidePanelPriceSelectorVisible=" + slidePanelPriceSelectorVisible);
                        }

                        // A price is pushed only when the slide panel's selector is fully shown
                        // and the line holds a real price, not a guess. The active-line handling
                        // below runs either way.
                        if (slidePanelPriceSelectorVisible && !isGuessPrice) {
                            double priceIn = line.getPrice();
                            // The raw line price goes through the chart trader's toLinePrice, and
                            // that converted value is what gets compared and sent.
                            double limitPrice = getChartTrader().toLinePrice(priceIn);
                            if (doLogging) {
                                CommonUtils2.logInfo("     priceIn=" + priceIn + "; linePrice=" + limitPrice);
                            }
                            Object priceO = priceSelectProvider1.getPriceValue(priceType);
                            if (doLogging) {
                                CommonUtils2.logInfo("     priceType=" + priceType + "; limitPrice=" + limitPrice + "; currentPrice=" + priceO);
                            }
                            // The provider is called only on a real change. If the converted price
                            // is 101.25 and the provider already holds 101.25, nothing is sent. If
                            // the provider holds null, the price is sent.
                            if (priceDiffers(limitPrice, priceO)) {
                                priceSelectProvider1.onPriceChanged(priceType, limitPrice);
                                // The subscription is marked filtered only when the chart trader
                                // has no filters of its own.
                                if (getChartTrader().getFilters() == null) {
                                    getSubscription().setFiltered(true);
                                }
                            }
                        }

                        // The selector's highlight follows whichever price line is active, whether
                        // or not its price was pushed.
                        if (line.isActive()) {
                            priceSelector.onPriceTypeChanged(priceType);
                        }
                    }
                }
            }
        } else {
            CommonUtils2.logWarning("onChartTraderChange() no priceRule - ignored");
        }
    }

    /**
     * Does nothing at all without a provider, not even updating chartTraderSupported. Otherwise it
     * recomputes support. When supported, it sets up the selector for the order type, feeds the
     * order to the chart trader and schedules a resize. Last, it turns the provider's chart trader
     * on or off and redraws the chart.
     */
    public void onOeChange(OrderEntryDataHolder orderEntryData, Long lastSerialId, OrderRulesResponse orderRulesReply) {
        ChartPriceCallbacks provider = getPriceSelectProvider();
        if (provider != null) {
            final boolean isChartTraderSupported = isChartTraderSupported2(orderEntryData);
            if (ChartDebug.isLogEnabled()) {
                CommonUtils2.logInfo("ChartPriceSelectFragment.onOeChange() isChartTraderSupported=" + isChartTraderSupported);
            }
            chartTraderSupported = isChartTraderSupported;
            if (isChartTraderSupported) {
                priceSelector.updateForToken(orderEntryData.getOrderType());
                // The selector may have just appeared or disappeared, so the root is laid out
                // again before the chart is resized.
                getRootView().requestLayout();
                // The flag brackets the chart trader call so that line changes it raises do not
                // flow back through onChartTraderChange2.
                inOeChange = true;
                getChartTrader().onOrderChange(orderEntryData, lastSerialId, orderRulesReply);
                inOeChange = false;
                // Posting lets the requested layout finish first, so the container has its new
                // size. A paused fragment is not resized.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            updateChartSize();
                        }
                    }
                });
            }

            // The provider's chart trader switch needs both support for this order and the user's
            // chart trader setting in ConfigStorage.
            boolean show5s = isChartTraderSupported && ConfigStorage.INSTANCE.chartTraderEnabled();
            provider.setChartTraderEnabled(show5s);
            if (chartView != null)
                chartView.getChartViewInstance().invalidate();

        }
    }

    public void releaseHeader() {
        priceHeader.refreshButton();
    }

    public void setPriceSelectProvider(ChartPriceCallbacks priceSelectProvider) {
        this.priceSelectProvider = priceSelectProvider;
    }

    /**
     * Ends the chart through the chart subscription's onDestroyChart. The header click calls it
     * once the provider has a selected price.
     */
    public void openOrderEntry() {
        ChartSubscription host = getChartSubscription();
        host.onDestroyChart();
    }

    public void refreshHeader() {
        priceHeader.enableEditing();
    }

    /**
     * Copies the container's current pixel size onto the chart. Before the first layout that size
     * would be zero, which is why callers wait for layout.
     */
    public void updateChartSize() {
        if (chartView == null) {
            return;
        }
        int width = chartContainer.getWidth();
        int height = chartContainer.getHeight();
        chartView.setSize(width, height);
    }

    /**
     * The header update is posted to the UI thread, while the chart receives the record directly
     * on the calling thread.
     */
    public void onRecordUpdate(final Record record) {
        postToUi(() -> updateHeader(record));

        if (chartView != null) {
            chartView.onRecordChanged(record);
        }
    }

    /**
     * To update the order header.
     */
    public final void updateHeader(Record record) {
        priceHeader.bindRecord(record);
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        if (ChartDebug.isLogEnabled()) {
            CommonUtils2.logInfo("ChartPriceSelectFragment.onCreateGuarded()");
        }
        {
            Activity parentActivity = getActivity();
            Intent parentActivityIntent = parentActivity.getIntent();
            ContractSelectedParcelable contractSelectedParcelable = ContractSelectedParcelable.requireFromIntent(parentActivityIntent);
            contractRecord = contractSelectedParcelable.toRecord();
        }
        handler = new Handler();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ChartDebug.isLogEnabled()) {
            CommonUtils2.logInfo("ChartPriceSelectFragment.onCreateViewGuarded()");
        }
        // Builds the chart panel inside the container, then the header, the price selector and the
        // arrow. Each one is wired to this fragment.
        View view = inflater.inflate(R.layout.chart_price_select, container, false);
        chartContainer = (ViewGroup) view.findViewById(R.id.full_screen_chart);

        chartView = new ChartPanel(getActivity(), chartContainer, true, getChartSubscription(), ChartView.Mode.priceSelect, contractRecord);
        // This local shadows the field: it is the panel's layout view, while the field still holds
        // the ChartPanel.
        View chartView = this.chartView.getChartLayout();
        chartContainer.addView(chartView);

        // This one-shot listener removes itself on the first layout. If the chart was already
        // released, it stops there. Otherwise it requests another layout and posts the chart
        // subscription and the first resize, so the chart starts with a measured container.
        chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getChartContainer(ChartPriceSelectFragment.this).getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (getChartView(ChartPriceSelectFragment.this) == null)
                    return;

                getChartContainer(ChartPriceSelectFragment.this).requestLayout();
                getChartContainer(ChartPriceSelectFragment.this).post(new Runnable() {
                    @Override
                    public void run() {
                        getHostFromFragment(ChartPriceSelectFragment.this).subscribeToChart();
                        updateChartSize();
                    }
                });
            }
        });

        View orderPreview = view.findViewById(R.id.chart_price_select_header);
        // When the exchange allows price editing, a header click can open order entry. Otherwise
        // it shows a quote snapshot.
        boolean enabledPriceEditing = ExchangeUtils.isPriceEditable(contractRecord.getExchange());
        priceHeader = new OrderPreviewPanel(getActivity(), orderPreview, clickedView -> {
            onHeaderClick(enabledPriceEditing, clickedView);
        }, enabledPriceEditing, contractRecord
        );

        priceSelector = new PriceSelector(view);

        View arrow = view.findViewById(R.id.arrow);
        // In right-to-left layouts the arrow is mirrored horizontally.
        if (BaseUIUtil.isRtlLayout())
            arrow.setScaleX(-1);

        arrow.setOnClickListener(clickedView -> {
            onArrowClick(clickedView);
        });

        return view;
    }

    private void onArrowClick(View view) {
        getPriceSelectProvider().onArrowClicked();
    }

    /**
     * With price editing on, the click does nothing until the provider reports a selected price.
     * With it off, a snapshot of the contract is shown.
     */
    public final void onHeaderClick(boolean enabledPriceEditing, View view) {
        FragmentActivity activity = getActivity();
        if (enabledPriceEditing) {
            if (priceSelectProvider != null && priceSelectProvider.hasSelectedPrice()) {
                openOrderEntry();
            }
        } else {
            SnapshotDialog.showSnapshot(activity, contractRecord);
        }
    }


    @Override
    public void onReleaseResources() {
        // Setting the field to null after destroy makes later record updates, resizes and layout
        // callbacks skip the chart.
        if (chartView != null) {
            chartView.destroy();
            chartView = null;
        }
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        // The listener is removed here and added again in onResumeGuarded, so line changes are
        // handled only between resume and refresh.
        getChartTrader().removeChangeListener(chartTraderListener);
        if (chartView != null) {
            // The chart's state is saved into the chart subscription's bundle, and onResumeGuarded
            // restores it from that bundle.
            Bundle savedState = getChartSubscription().getSavedState();
            chartView.saveState(savedState);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        getChartTrader().addChangeListener(chartTraderListener);
        priceHeader.refreshButton();
        Bundle savedState = getChartSubscription().getSavedState();
        // This expects chartView to still exist, so it relies on the view not having been released
        // before resume.
        chartView.restoreState(savedState);
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        // The whole fragment view is hidden when the auth store does not allow chart trader.
        BaseUIUtil.setVisibleOrGone(view, Control.getInstance().getAuthStore().isChartTraderAllowed());
    }

    @Override
    public String getSubscriptionName() {
        return "ChartPriceSelectFragment";
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        // The contract details index is read from the host intent. It is -1 when there is no
        // activity or no such extra, and it becomes part of the subscription key.
        Intent parentActivityIntent = getActivity() != null ? getActivity().getIntent() : null;
        int contractDetailsIndex = -1;
        if (parentActivityIntent != null) {
            contractDetailsIndex = parentActivityIntent.getIntExtra("atws.contractdetails.index", -1);
        }
        BaseSubscription.SubscriptionKey superKey = super.getSubscriptionCallbacks();
        return new ChartPriceSelectSubscription.PriceSelectParams(superKey, contractDetailsIndex);
    }

    @Override
    public ChartPriceSelectSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... initParams) {
        // The subscription is built for contractRecord, so it depends on onCreateGuarded2 having
        // set it.
        return new ChartPriceSelectSubscription(contractRecord, key);
    }

    public final ChartPriceCallbacks getPriceSelectProvider() {
        return priceSelectProvider;
    }

    @Override
    public ChartTraderListener getChartDelegate() {
        // Returns null after onReleaseResources.
        return chartView;
    }

    /**
     * The selector and header get 1 minus alpha, and the chart gets 1 minus half of alpha. For
     * alpha 0 everything is opaque and the flag becomes true. For alpha 0.4 the chart gets 0.8,
     * the selector gets 0.6 and the flag is false. For alpha 1 the chart gets 0.5, the selector
     * gets 0 and the flag is false.
     */
    public void applyAlpha(float alpha) {
        chartContainer.setAlpha(1.0f - (alpha / 2f));
        alpha = 1.0f - alpha;
        priceSelector.setAlpha(alpha);
        priceHeader.setAlpha(alpha);
        slidePanelPriceSelectorVisible = (alpha == 1.0f);
        if (ChartDebug.isLogEnabled()) {
            CommonUtils2.logDebug("ChartPriceSelectFragment.applyAlpha:" + alpha + "; m_isSlidePanelPriceSelectorVisible=" + slidePanelPriceSelectorVisible);
        }
    }

    /**
     * Hides all three parts but leaves slidePanelPriceSelectorVisible as it was.
     */
    public void hidePanel() {
        chartContainer.setAlpha(0.0f);
        priceSelector.setAlpha(0.0f);
        priceHeader.setAlpha(0.0f);
    }

    @Override
    public Dialog createDialog(int id, Bundle extraArgs, Activity ownerActivity) {
        // The settings dialog is built only while the chart exists, and it is kept so that
        // dismissSettingsDialog can reach it. Every other id, or the same id without a chart, goes
        // to the base class.
        if (id == 40 && chartView != null) {
            boolean isDarkTheme = ThemeUtils.isDarkTheme(getContext());
            settingsDialog = new ChartSettingsDialog(ownerActivity, chartView, contractRecord, (ActivityChartHelper) getSubscription(), isDarkTheme);
            settingsDialog.setOwnerActivity(ownerActivity);
            return settingsDialog;
        }
        return super.createDialog(id, extraArgs, ownerActivity);
    }

    /**
     * A null current price counts as different. Otherwise currentPrice must be a Double: it is
     * unboxed and compared exactly, so 1.5 against 1.5 is the same, but 1.5 against 1.5000001
     * differs.
     */
    public static boolean priceDiffers(double limitPrice, Object currentPrice) {
        return currentPrice == null || (Double) currentPrice != limitPrice;
    }

    /**
     * These static accessors give the anonymous listeners and PriceSelector access to the
     * fragment's chart subscription, container, chart and chart trader.
     */
    public static ChartSubscription getHostFromFragment(ChartPriceSelectFragment fragment) {
        return fragment.getChartSubscription();
    }


    public static ViewGroup getChartContainer(ChartPriceSelectFragment fragment) {
        return fragment.chartContainer;
    }

    public static ChartPanel getChartView(ChartPriceSelectFragment fragment) {
        return fragment.chartView;
    }

    private ChartSubscription getChartSubscription() {
        // The chart subscription is reached through this fragment's own subscription, which must
        // already exist.
        return requireSubscription().getChartSubscription();
    }

    private ChartDebug getChartTrader() {
        // The chart trader model is the chart subscription's model object, so it changes whenever
        // that subscription does.
        return getChartSubscription().getChartModelObject();
    }

    public static ChartDebug getChartTraderFromFragment(ChartPriceSelectFragment fragment) {
        return fragment.getChartTrader();
    }

    public static void onChartTraderChanged(ChartPriceSelectFragment fragment) {
        fragment.onChartTraderChange2();
    }

    /**
     * Switches between the primary and secondary chart trader price types of the order.
     */
    public class PriceSelector {
        public final View selectorView;

        public final AdjustableTextView primaryPriceView;
        /**
         * Set by updateForToken. It is null when the order type has fewer than two price types.
         */
        public ChartTraderLinePriceType primaryPriceType;

        public final AdjustableTextView secondaryPriceView;
        public ChartTraderLinePriceType secondaryPriceType;

        /**
         * A click only asks the chart trader to select that price type. The highlight changes
         * later, through updateForToken or onPriceTypeChanged.
         */
        public PriceSelector(View view) {
            selectorView = view.findViewById(R.id.price_selector);

            primaryPriceView = (AdjustableTextView) view.findViewById(R.id.primary_price);
            primaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChartTraderFromFragment(ChartPriceSelectFragment.this).selectPriceType(primaryPriceType);
                }
            });

            secondaryPriceView = (AdjustableTextView) view.findViewById(R.id.secondary_price);
            secondaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChartTraderFromFragment(ChartPriceSelectFragment.this).selectPriceType(secondaryPriceType);
                }
            });
        }

        public void setAlpha(float alpha) {
            selectorView.setAlpha(alpha);
        }

        /**
         * The selector is shown only when the order type has at least two chart price types, and
         * it uses the first two. If the types are [A, B] and A was already primary, the user's
         * highlight is kept. If A is new as primary, the primary button is highlighted.
         */
        public void updateForToken(OrderTypeToken orderTypeToken) {
            List<ChartTraderLinePriceType> chartTraderLinePriceTypes = ChartDebug.getPriceTypes(orderTypeToken);
            if (ChartDebug.isLogEnabled()) {
                CommonUtils2.logInfo(" chartTraderLinePriceTypes: " + chartTraderLinePriceTypes);
            }
            boolean visible = chartTraderLinePriceTypes.size() > 1;
            ChartTraderLinePriceType primaryType;
            ChartTraderLinePriceType secondaryType;
            if (visible) {
                primaryType = chartTraderLinePriceTypes.get(0);
                secondaryType = chartTraderLinePriceTypes.get(1);
                if (ChartDebug.isLogEnabled()) {
                    CommonUtils2.logInfo("  primaryPriceType: " + primaryType + "; secondaryPriceType=" + secondaryType);
                }
            } else {
                primaryType = null;
                secondaryType = null;
            }
            BaseUIUtil.setVisibleOrGone(selectorView, visible);
            if (visible) {
                String primaryDescription = primaryType.description();
                String secondaryDescription = secondaryType.description();
                primaryPriceView.setText(primaryDescription);
                secondaryPriceView.setText(secondaryDescription);
                // A changed primary type resets the highlight to primary. An unchanged one keeps
                // the user's last choice.
                if (primaryPriceType != primaryType) {  // auto-select primary
                    primaryPriceView.setSelected(true);
                    secondaryPriceView.setSelected(false);
                }

            }
            // Both types are stored even when the selector is hidden, so the nulls clear the old
            // types and later clicks and matches see them gone.
            primaryPriceType = primaryType;
            secondaryPriceType = secondaryType;
        }

        /**
         * A price type that matches neither button leaves the highlight unchanged.
         */
        public void onPriceTypeChanged(ChartTraderLinePriceType priceType) {
            if (primaryPriceType == priceType) {
                selectPrimary();
            } else if (secondaryPriceType == priceType) {
                selectSecondary();
            }
        }

        public final void selectPrimary() {
            primaryPriceView.setSelected(true);
            secondaryPriceView.setSelected(false);
        }

        public final void selectSecondary() {
            primaryPriceView.setSelected(false);
            secondaryPriceView.setSelected(true);
        }
    }
}
