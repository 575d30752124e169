package atws.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import app.activity.base.OrderEditProviderDelegated;
import app.activity.base.OrderEditSavedState;
import app.activity.base.OrderSubscriptionController;
import app.activity.base.OrderSubscriptionParams;
import app.marker.EventContractMultiExchangeParams;
import app.quote.QuotePersistentItem;

import atws.activity.trades.TradingSettingsActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryState;
import atws.shared.chart.ChartPriceCallbacks;
import atws.shared.chart.ChartTraderLinePriceType;
import atws.shared.ui.UnderlyingPricePanel;

import control.Record;

import java.util.ArrayList;
import java.util.List;

import order.state.OrderPreviewSession;

import orders.OrderItem;
import orders.OrderRulesType;
import orders.OrderTypeToken;

import resources.StringResources;

import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * The TWS order ticket: the order's fields for one contract and side, the chart to pick a price
 * from (when chart trading is on) and the submit flow of the base class. Its subscription,
 * OrderSubscriptionController, keeps the order while the screen is re-created.
 */
public class OrderEditFragment extends BaseOrderEditFragment<OrderEditProviderDelegated, OrderSubscriptionController, OrderEntryDataHolder> {

    private final List<Runnable> pendingUntilReady = new ArrayList<>();
    private ChartPriceSelectFragment chartPriceSelect;
    private Double chartPrice;
    private boolean chartPriceEditing;
    private boolean chartTraderEnabled;
    private OrderEditSavedState editFlags = new OrderEditSavedState();
    private boolean submitAfterPreview;

    /**
     * The chart's price lines feed the order: a moved line sets the order's price.
     */
    public final ChartPriceCallbacks chartPriceCallbacks = new ChartPriceCallbacks() {
        @Override
        public void onPriceEditFinished() {
            chartPriceEditing = false;
            closeSlidingPanel();
        }

        @Override
        public void onPriceChanged(ChartTraderLinePriceType lineType, double price) {
            chartPrice = price;
            OrderSubscriptionController subscription = getSubscription();
            if (subscription != null) {
                subscription.setPriceText(NumberUtils.format(price));
            }
        }

        @Override
        public void setPriceEditing(boolean state) {
            chartPriceEditing = state;
        }

        @Override
        public Object getPriceValue(ChartTraderLinePriceType lineType) {
            return chartPrice;
        }

        @Override
        public boolean isPriceEditable() {
            return !isReadOnly();
        }

        @Override
        public void setChartTraderEnabled(boolean enabled) {
            chartTraderEnabled = enabled;
        }

        @Override
        public void onArrowClicked() {
            closeSlidingPanel();
        }

        @Override
        public boolean hasSelectedPrice() {
            return chartPrice != null;
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.order_edit_fragment, container, false);
        initViews(rootView, savedInstanceState);
        return rootView;
    }

    /** The screen's order subscription and its market data draft, once the order state is read from the arguments. */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
        getOrCreateSubscription();
        // the order's market data draft, which the subscription's panel listens through
        orderTelemetry.requestData(true);
    }

    @Override
    public void onViewReady(View rootView, Bundle savedInstanceState) {
        super.onViewReady(rootView, savedInstanceState);
        if (getOrderHolder() == null) {
            attachOrderHolder(new OrderEntryDataHolder(new OrderEditProviderDelegated(this)));
            // a ticket opened on an existing order follows that order (its status, and its rules by its id)
            if (isModifyMode()) {
                getSubscription().updateConid(getOrderId(), true);
            }
        }
        View submit = rootView.findViewById(R.id.submit_button);
        if (submit != null) {
            submit.setOnClickListener(this::onSubmitClick);
        }
        runPending();
    }

    /**
     * The ticket's submit button: the order of the rows is previewed (q); a valid preview sends it
     * (onEventReceived).
     */
    public void onSubmitClick(View view) {
        OrderSubscriptionController subscription = getSubscription();
        OrderItem order = subscription != null && !isReadOnly() ? subscription.createOrderRequest() : null;
        if (order == null) {
            showOrderMessage(StringResources.getString(R.string.INVALID_ENTRY));
            return;
        }
        submitAfterPreview = true;
        subscription.setOrderSetting(order);
    }

    /**
     * The preview of the order came: a valid one submits the order as the rows hold it (d), or, on a
     * ticket of an OCA group's other order, stages it in the group.
     */
    @Override
    public void onEventReceived(OrderPreviewSession.ImpactPreviewResponse preview) {
        if (preview == null || !submitAfterPreview) {
            return;
        }
        submitAfterPreview = false;
        postToUi(() -> {
            OrderSubscriptionController subscription = getSubscription();
            OrderItem order = subscription != null && preview.isValidPreview() ? subscription.createOrderRequest() : null;
            if (order != null && isOcaMode() && getOrderHolder().getAttachedPanel() != null) {
                // a ticket opened from an OCA group's screen stages its order in the group and goes back there
                getOrderHolder().getAttachedPanel().stageOrderRequest(order);
                requireActivity().finish();
            } else if (order != null) {
                onSubmit();
                subscription.showOrder(order);
            }
        });
    }

    /**
     * The order subscription: side, close flags, initial price and origin come from the screen's
     * intent.
     */
    @Override
    public OrderSubscriptionController createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        Intent intent = getIntent2();
        Bundle arguments = getArguments();
        char side = getOrderSide();
        boolean closePosition = CommonUtils2.toBoolean(orderClose, false);
        boolean closeSide = CommonUtils2.toBoolean(orderCloseSide, false);
        String comboConidEx = intent != null ? intent.getStringExtra("atws.act.contractdetails.comboConidEx") : null;
        String orderType = intent != null ? intent.getStringExtra("atws.act.order.orderType") : null;
        // A new order's price comes under the initial key, an existing order's under the dominant one.
        String priceKey = intent != null && intent.hasExtra("atws.act.order.initial_dominant_price")
                ? "atws.act.order.initial_dominant_price" : "atws.act.order.dominant_price";
        Double initialPrice = intent != null && intent.hasExtra(priceKey) ? intent.getDoubleExtra(priceKey, 0.0) : null;
        EventContractMultiExchangeParams ecParams = arguments != null
                ? (EventContractMultiExchangeParams) arguments.getParcelable("EVENT_CONTRACT_MULTI_EXCHANGE_PARAMS") : null;
        OrderSubscriptionParams params = new OrderSubscriptionParams(key, this, getRecord(), side, closePosition, closeSide,
                comboConidEx, orderType != null ? OrderTypeToken.fromCode(orderType) : null, initialPrice, getOrderOrigin(),
                isOcaMode(), getAccountData(), ecParams);
        return new OrderSubscriptionController(params);
    }

    // ---- what the subscription and the activity call

    public View getBoundView() {
        return contentView;
    }

    /**
     * The subscription was bound to the shown view: the order's fields are drawn from it.
     */
    public void onSubscriptionBound() {
        refreshView();
        runPending();
    }

    /**
     * The screen came to the front again.
     */
    public void onSubscriptionShown() {
        ensureInfoPanel();
        refreshView();
    }

    public void showOrderMessage(String message) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || message == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(StringResources.getString(R.string.OK), null)
                .show();
    }

    /**
     * A modified order keeps its exchange: the selector is locked then.
     */
    public boolean getSelectorMode() {
        return isModifyMode();
    }

    public Fragment getContentFragment() {
        return this;
    }

    /**
     * A number from a calculator or another screen: the order's amount.
     */
    @Override
    public void setDoubleValue(double value) {
        OrderSubscriptionController subscription = getSubscription();
        if (subscription != null) {
            subscription.setOrderAmount(value);
        }
    }

    /**
     * Runs the task once the screen's view is there; at once when it already is.
     */
    public void post2(Runnable task) {
        if (contentView != null && getSubscription() != null) {
            contentView.post(task);
        } else {
            pendingUntilReady.add(task);
        }
    }

    private void runPending() {
        if (contentView == null) {
            return;
        }
        List<Runnable> tasks = new ArrayList<>(pendingUntilReady);
        pendingUntilReady.clear();
        for (Runnable task : tasks) {
            contentView.post(task);
        }
    }

    /**
     * The screen's menu: the trading presets.
     */
    public List getMenuItems() {
        List items = new ArrayList();
        items.add(new PageConfigContext(StringResources.getString(R.string.TRADING_PRESETS), PageConfigContext.PageConfigType.ACTION,
                this::openPresets, null, "TradingPresets", R.drawable.ic_settings));
        return items;
    }

    private void openPresets() {
        Activity activity = getActivity();
        if (activity instanceof atws.activity.base.BaseActivity) {
            TradingSettingsActivity.startWithTitle((atws.activity.base.BaseActivity) activity, StringResources.getString(R.string.TRADING_PRESETS));
        }
    }

    /**
     * Leaving the ticket asks first when the order has changes.
     */
    public void closeEditor() {
        exitWithConfirmation();
    }

    public void attachChartPriceSelect(ChartPriceSelectFragment fragment) {
        chartPriceSelect = fragment;
        fragment.setPriceSelectProvider(chartPriceCallbacks);
    }

    public SlidingPaneLayout getSlidingPanel() {
        Activity activity = getActivity();
        View panel = activity != null ? activity.findViewById(R.id.sliding_panel) : null;
        return panel instanceof SlidingPaneLayout ? (SlidingPaneLayout) panel : null;
    }

    public void closeSlidingPanel() {
        SlidingPaneLayout panel = getSlidingPanel();
        if (panel != null && panel.isOpen()) {
            panel.closePane();
        }
    }

    /**
     * Back on the ticket: the order is left, after asking when it has changes.
     */
    public void submitOrder() {
        exitWithConfirmation();
    }

    public void refreshOrder() {
        OrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
            holder.refreshControls();
        }
        refreshView();
    }

    /**
     * Fractional shares were turned on: the rules, and with them the allowed sizes, are asked
     * again.
     */
    public void onFracSharesPromptClosed() {
        sendOrderRules(OrderRulesType.ORDER_TYPE_CHANGE, true);
        refreshOrder();
    }

    /**
     * A preset is about to replace the fields: the typing in progress ends first.
     */
    public void prepareForPresetChange() {
        dismissKeyboard();
        if (contentView != null) {
            contentView.clearFocus();
        }
    }

    public ViewGroup getContentContainer() {
        return contentView instanceof ViewGroup ? (ViewGroup) contentView : null;
    }

    // ---- the base class's hooks

    /**
     * The exchanges of an event contract open in the selector sheet.
     */
    @Override
    public void openConidExchanges(String query, boolean multiple) {
        Activity activity = getActivity();
        if (activity != null) {
            startActivity(atws.shared.util.SelectContractIntents.createSelectContractIntent(activity, true, null, query,
                    multiple ? atws.shared.options.OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION
                            : atws.shared.options.OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION));
        }
    }

    @Override
    public void onOvernightSuppressed() {
        refreshView();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.x_order_entry;
    }

    @Override
    public void restoreFromBundle(Bundle savedInstanceState) {
        OrderEntryState restored = restoreEditState(savedInstanceState);
        if (restored instanceof OrderEditSavedState) {
            editFlags = (OrderEditSavedState) restored;
        }
    }

    @Override
    public void closeScreen() {
        finishActivity();
    }

    /**
     * The order is filled or cancelled: the ticket has nothing left to edit.
     */
    @Override
    public void onOrderDone(String status) {
        getLog().log(".onOrderDone " + status, true);
        scheduleFinish();
    }

    @Override
    public UnderlyingPricePanel createInfoPanel() {
        ViewGroup container = getContentContainer();
        Record record = getRecord();
        return container != null && record != null ? new atws.shared.ui.UnderlyingBidAskPanel(container, record) : null;
    }

    /**
     * Dialog 200: switching the order to or from overnight trading.
     */
    @Override
    public AlertDialog createConfirmDialog(Bundle extras) {
        QuotePersistentItem contractDetails = getContractDetails();
        Activity activity = getActivity();
        if (contractDetails == null || activity == null) {
            return null;
        }
        boolean overnightEnabled = contractDetails.getConIdEx().isOvernight();
        return new AlertDialog.Builder(activity)
                .setMessage(StringResources.getString(overnightEnabled ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE
                        : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE))
                .setPositiveButton(StringResources.getString(R.string.YES), (dialog, which) -> setLoading4(!overnightEnabled))
                .setNegativeButton(StringResources.getString(R.string.NO), (dialog, which) -> hideAndSuppressOvernightTradingAd())
                .create();
    }

    /**
     * The event contract selector picked an exchange: the order works on its record.
     */
    @Override
    public void applyExchangeSelection(Record record, boolean isDefault) {
        if (record != null) {
            updateRecord(record);
            sendOrderRules(OrderRulesType.INITIAL, !isDefault);
        }
    }

    @Override
    public OrderEntryState getEditState() {
        return editFlags;
    }

    @Override
    public String getTelemetryName() {
        return "OrderEditFragment";
    }

    @Override
    public String getSubscriptionName() {
        return "OrderEditFragment";
    }
}
