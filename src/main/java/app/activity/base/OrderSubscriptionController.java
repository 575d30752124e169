/*
 * Order entry subscription that builds an order form, the order panel logic, a manual-cancel model
 * and an event contract exchange selector from OrderSubscriptionParams. Most public methods
 * forward to orderPanel. Lifecycle callbacks cast the activity or fragment to OrderEditActivity or
 * OrderEditFragment and show or bind the fragment only when it has a bound view. A child orders
 * table is created lazily for a conid. onSubscribe and onUnsubscribe add and remove the account,
 * recurring investment and selector listeners in mirrored steps.
 */
package app.activity.base;

import app.attrs.SubscriptionMgr;

import account.Account;

import android.app.Activity;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ContractOrdersBase;
import atws.activity.orders.ChartPriceSelectSubscription;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.orders.ecselector.EventContractMultiExchangeSelectorLogic;
import atws.shared.activity.orders.BaseOrderFragment;
import atws.shared.activity.orders.ManualCancelController;
import atws.shared.activity.orders.OrderEntryCallbacks2;
import atws.shared.activity.orders.OrderEntryEventListener;
import atws.shared.activity.orders.OrderEntryLiveData;
import atws.shared.activity.orders.OrderFormBuilder;
import atws.shared.activity.orders.OrderSubscriptionLogic;
import atws.shared.activity.orders.PriceCapGetPresetResponse;
import atws.shared.activity.orders.PriceRangeKey;
import atws.shared.recurringinvestment.RecurringInvestmentManager;

import app.contracts.ComboContract;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.impact.icons.MarketDataField;

import records.OrderDraft;

import orders.OrderData;
import orders.OrderData2;
import orders.OrderItem;
import orders.OrderRulesType;
import orders.PositionDataHolder;

import app.base3.JaltaVioSubscription;

import org.json.JSONObject;

public class OrderSubscriptionController extends BaseOrderFragment implements OrderEntryCallbacks2 {

    /**
     * Market data field ids requested by the child orders table; ensureChildOrdersTable copies
     * them into a fresh list for the table it creates.
     */
    public static final List<Integer> childOrderFields = Arrays.asList(
            MarketDataField.tag14,
            MarketDataField.tag15,
            MarketDataField.tag16,
            MarketDataField.tag19,
            MarketDataField.tag48,
            MarketDataField.tag51,
            MarketDataField.tag565);
    /**
     * Set through setOrderEditor, which also registers it as a child subscription; updateAccount
     * passes account changes on to it.
     */
    public ChartPriceSelectSubscription orderEditor;
    /**
     * Null until ensureChildOrdersTable creates it, and every method that uses it checks for null
     * first.
     */
    public ContractOrdersBase m_childOrdersTable;
    /**
     * Event Contract Multi-Exchange selector
     */
    public final EventContractMultiExchangeSelectorLogic ecSelector;

    public OrderSubscriptionController(OrderSubscriptionParams p) {
        super(p.getKey());
        // Registers this instance with SubscriptionMgr before anything else is built.
        SubscriptionMgr.setSubscription(this);
        
        // One provider wraps the params' fragment and is shared by the form builder and
        // OrderSubscriptionLogic. The ocaOrder flag feeds both the builder's required setting and
        // the panel logic.
        OrderEditProviderDelegated provider = new OrderEditProviderDelegated(p.getFragment());
        OrderFormBuilder builder = new OrderFormBuilder(this, this, provider);
        boolean ocaOrder = p.isOCAOrder();
        builder.setSourceRecord(p.getRecord())
                .setSide(p.getSide())
                .setEnabled(p.isClosePosition())
                .setEditable(p.isCloseSide())
                .setText(p.getComboConidEx())
                .setLimitValue(p.getInitialDominantPrice())
                .setOrderType(p.getInitialOrderType())
                .setTooltipText(p.getOrderOrigin())
                .setRequired(ocaOrder)
                .setResponseHandler(p.getPredefinedAccountData())
                .setLogger(p.getEventContractMultiExchangeParams());

        setOrderPanel(new OrderSubscriptionLogic(builder, provider, ocaOrder));
        orderLogic = createModel(p.getFragment());
        // The selector receives the source record, the close-position flag and the fragment's
        // selector mode; onSubscribe and onUnsubscribe drive it through its standalone subscribe
        // and unsubscribe calls.
        ecSelector = new EventContractMultiExchangeSelectorLogic(p.getRecord(), getEcSelector(), p.isClosePosition(), p.getFragment().getSelectorMode());
    }

    @Override
    public void setupOrderPage() {
        orderPanel.refreshAndPreview();
    }

    @Override
    public OrderDraft getOrderDraft() {
        return orderPanel.getSecondaryListener();
    }

    @Override
    public void setOrderDraft(OrderDraft listener) {
        orderPanel.setSecondaryListener(listener);
    }

    @Override
    public void onPause(final Activity activity) {
        // The activity must be an OrderEditActivity; the child table's refresh stops before the
        // base pause runs.
        stopChildRefresh((OrderEditActivity) activity);
    }

    @Override
    public void onPriceTextChanged(final String msg) {
        // Posts the message to the UI thread, so the fragment is touched there whichever thread
        // calls this.
        runOnUiThread(() -> showFragmentMessage(msg));
    }

    @Override
    public OrderEntryEventListener getOrderTemplate() {
        return orderPanel;
    }

    @Override
    public void setPriceText(final String text) {
        super.setPriceText(text);
    }

    @Override
    public boolean isLoading() {
        // Reports loading while the base class is loading or while the panel has presets active.
        return super.isLoading() || orderPanel.isPresetsActive();
    }

    @Override
    public void onPreview(final Long previewConid, final Long initialConid, final boolean gettingPreset) {
        orderPanel.onOrderIdChanged(previewConid, initialConid, gettingPreset);
    }

    @Override
    public void reset() {
        // Clears the panel's order preview before the base reset runs.
        orderPanel.clearOrderPreview();
        super.reset();
    }

    /** The record of the order's contract. */
    @Override
    public Record createRecord() {
        return getRecord();
    }

    /** The description of the order on the screen; null without an order. */
    public String getOrderDescription() {
        OrderData order = getOrder();
        // Returns the order's note, or null when there is no order.
        return order != null ? order.getOrderNote() : null;
    }

    public boolean isEditable() {
        return orderPanel.isOcaPreviewRunning();
    }

    @Override
    public Record getRecord() {
        return orderPanel.getCurrentRecord();
    }

    @Override
    public boolean needsConfirmation() {
        return true;
    }

    @Override
    public PositionDataHolder getOrderRules() {
        return orderPanel.loadOrderRulesResult();
    }

    @Override
    public String getSubtitle() {
        return orderPanel.getLocalOrderId();
    }

    public ComboContract getOrderData() {
        return orderPanel != null ? orderPanel.getBestCost() : null;
    }

    public final void updateFragmentIfBound(OrderEditFragment fragment) {
        // An unbound fragment is skipped, not queued, so binding happens only on a later call once
        // its view exists.
        if (fragment.getBoundView() != null) {
            fragment.onSubscriptionBound();
        }
    }

    public ChartPriceSelectSubscription getOrderEditor() {
        return orderEditor;
    }

    public ContractOrdersBase getChildOrdersTable() {
        return m_childOrdersTable;
    }

    @Override
    public void onPreviewSuccess(final Long previewConid, final Long initialConid, final String cookie) {
        orderPanel.onOrderIdsReceived(previewConid, initialConid, cookie);
    }

    public void stopChildRefresh(OrderEditActivity activity) {
        // Stops the child table's refresh only when the table exists, but always runs the base
        // onPause.
        if (m_childOrdersTable != null) {
            m_childOrdersTable.stopRefresh();
        }
        super.onPause(activity);
    }

    @Override
    public void showMessage(OrderData2 purchaseOrderData) {
        super.showMessage(purchaseOrderData);
        // The preview is cleared after the base class has shown the message.
        orderPanel.clearOrderPreview();
    }

    public ManualCancelController createModel(ManualCancelController.ManualCancelHost host) {
        return new ManualCancelController(host);
    }

    public final void ensureChildOrdersTable(Long childConid) {
        // Creates the table only while the auth store is active and no table exists, so a later
        // call with another conid keeps the first table, and an inactive store leaves the field
        // null. The anonymous subclass fixes the empty message and tag. The table's subscription
        // is then given this account and left disabled.
        if (Control.getInstance().getAuthStore().isActive() && m_childOrdersTable == null) {
            m_childOrdersTable = new ContractOrdersBase(childConid, new ArrayList<>(childOrderFields)) {

                @Override
                public String getEmptyMessage2() {
                    return "oe";
                }

                @Override
                public String getTag() {
                    return "OrderSubscription.ChildOrdersTableModel";
                }
            };
            ((JaltaVioSubscription) m_childOrdersTable.getSubscription()).setDescriptor(getAccountOrDefault());
            ((JaltaVioSubscription) m_childOrdersTable.getSubscription()).setEnabled(false);
        }
    }

    public EventContractMultiExchangeSelectorLogic getEcSelector2() {
        return ecSelector;
    }

    @Override
    public void onStart(final Activity activity) {
        onActivityStarted((OrderEditActivity) activity);
    }

    public ContractOrdersBase getChildOrdersTableFor(Long conid) {
        // Returns null when the auth store is inactive and no table was created earlier.
        ensureChildOrdersTable(conid);
        return m_childOrdersTable;
    }

    @Override
    public void onRulesUpdate(OrderRulesType response, JSONObject data) {
        orderPanel.requestSecondaryRules(response, data);
    }

    public void updateConid(final Long conid, final boolean loadRules) {
        orderPanel.initRulesManager(conid, loadRules);
    }

    @Override
    public void onFragmentResumed(BaseFragmentHost f) {
        // Casts the host to OrderEditFragment and shows its details if its view is bound. The
        // overload taking OrderEditFragment is separate and is the one chosen when the argument's
        // static type is OrderEditFragment.
        super.onFragmentResumed(f);
        showFragmentDetails((OrderEditFragment) f);
    }

    @Override
    public Record getCurrentRecord() {
        return orderPanel.getRecord();
    }

    public final void showFragmentMessage(final String msg) {
        BaseFragmentHost fragment = getSavedState();
        // Only an OrderEditFragment still attached to an activity shows the message, after
        // clearShownState runs; otherwise the message is dropped.
        if (fragment instanceof OrderEditFragment && fragment.getHostActivity() != null) {
            clearShownState();
            ((OrderEditFragment) fragment).showOrderMessage(msg);
        }
    }

    @Override
    public void onStop(final Activity activity) {
        onActivityStopped((OrderEditActivity) activity);
    }

    public void applyOrderStatus(PriceRangeKey key) {
        orderPanel.sendPriceCapChange(key, false);
    }

    @Override
    public void onFragmentAttached(BaseFragmentHost f) {
        // Attach order: the panel's view provider is swapped to this fragment, the panel is
        // initialized with it, and then the fragment is bound if its view already exists.
        final OrderEditFragment fragment = (OrderEditFragment) f;
        attachFragment(fragment);
        orderPanel.initialize(fragment);
        updateFragmentIfBound(fragment);
    }

    public void onFragmentResumed(final OrderEditFragment basePage) {
        // Calls the child table's onShow when a table exists and no refresh is pending, then binds
        // the fragment if its view exists.
        unsubscribeChildOrders();
        updateFragmentIfBound(basePage);
    }

    public void onActivityStarted(final OrderEditActivity activity) {
        // Forwards the activity to the panel, then shows details of the content fragment, which
        // must be an OrderEditFragment.
        orderPanel.onActivityPause(activity);
        showFragmentDetails((OrderEditFragment) activity.getContentFragment());
    }

    @Override
    public void onSubscribe() {
        // Steps run in order: base subscribe, account listener, order resubscription, log,
        // recurring investment listener, then the selector.
        super.onSubscribe();
        registerAccountListener();
        orderPanel.resubscribeOrders();
        logger().log(".onSubscribe", true);
        RecurringInvestmentManager.getInstance().addListener(recurringInvestmentListener);
        ecSelector.subscribeIfStandalone();
    }

    public void onActivityStopped(final OrderEditActivity activity) {
    }

    public String getTitleText() {
        return orderPanel.getAccountSummaryKey();
    }

    public PriceCapGetPresetResponse getOrderPreset() {
        return orderPanel.getPresetResponse();
    }

    @Override
    public void onUnsubscribe() {
        // Resets the rules request and hides the child table before listeners are removed; the
        // base unsubscribe runs just before the selector is unsubscribed.
        orderPanel.resetRulesRequest();
        unsubscribeChildTable();
        unregisterAccountListener();
        logger().log(".onUnsubscribe", true);
        RecurringInvestmentManager.getInstance().removeListener(recurringInvestmentListener);
        super.onUnsubscribe();
        ecSelector.unsubscribeIfStandalone();
    }

    public boolean shouldForceRequestPreview() {
        return orderPanel.forceRequestPreview();
    }

    public void setOrderSetting(final OrderItem ocaOrderItem) {
        orderPanel.requestOcaPreview(ocaOrderItem);
    }

    public void resetOrderEditor() {
        orderPanel.loadPriceCapPreset();
    }

    public void clearOrderInput() {
        orderPanel.refreshOrderState();
    }

    public void setReadOnly(boolean isCancelConfirmShown) {
        orderPanel.setCancelPending(isCancelConfirmShown);
    }

    public void applyOrderSnapshot(final PriceRangeKey priceRangeKey) {
        // Saves the preset for the key, then sends the price cap change with true;
        // applyOrderStatus sends the same change with false and saves nothing.
        orderPanel.savePriceCapPreset(priceRangeKey);
        orderPanel.sendPriceCapChange(priceRangeKey, true);
    }

    public void setOrderEditor(final ChartPriceSelectSubscription orderEditor) {
        // Stores the editor and adds it as a child subscription of this one.
        this.orderEditor = orderEditor;
        addChildSubscription(orderEditor);
    }

    public void setOrderSide(char selectedOrderSide) {
        // Sets the side on the panel, then starts the preview refresh so the preview follows the
        // new side.
        orderPanel.setOrderCharacter(selectedOrderSide);
        orderPanel.startPreviewRefresh();
    }

    public boolean unsubscribeChildOrders() {
        // Returns true only when it called onShow, which needs an existing table with no pending
        // refresh. unsubscribeChildTable is the counterpart and calls onHide only when a refresh
        // is pending.
        if (m_childOrdersTable != null && !m_childOrdersTable.isRefreshPending()) {
            m_childOrdersTable.onShow();
            return true;
        }
        return false;
    }

    public void applyRecordSide(Record record, char oppositeOrderSide, OrderRulesType ordersRuleType) {
        orderPanel.requestRulesIfNeeded(record, oppositeOrderSide, ordersRuleType);
    }

    @Override
    public void updateAccount(Account account) {
        super.updateAccount(account);
        // Reads the field once into a local, so the null check and the call use the same editor.
        ChartPriceSelectSubscription editor = orderEditor;
        if (editor != null) {
            editor.setLinkedAccount(account);
        }
    }

    public OrderEntryLiveData getOrderFields() {
        // Returns null when no panel is set.
        return orderPanel != null ? orderPanel.getPreviewState() : null;
    }

    public final void showFragmentDetails(OrderEditFragment basePage) {
        if (basePage.getBoundView() != null) {
            basePage.onSubscriptionShown();
        }
    }

    public final void unsubscribeChildTable() {
        if (m_childOrdersTable != null && m_childOrdersTable.isRefreshPending()) {
            m_childOrdersTable.onHide();
        }
    }

    public void resetOrderState() {
        // Releases the order rules first, then pushes the order state and the error state, in that
        // order.
        orderPanel.releaseOrderRules();
        orderPanel.pushOrderStateOnly();
        orderPanel.pushErrorState();
    }

    @Override
    public String getSubscriptionName() {
        return "OrderSubscription";
    }

    public void attachFragment(final OrderEditFragment basePage) {
        // Replaces the panel's view provider with a new one wrapping the given fragment, so the
        // panel works with the newly attached fragment.
        orderPanel.replaceView(new OrderEditProviderDelegated(basePage));
    }

    @Override
    public Account getAccountOrDefault() {
        return orderPanel.getAccountOrDefault();
    }
}
