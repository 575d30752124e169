/*
 * Sets up and drives one impact-mode order ticket as a BaseOrderFragment. The constructor creates
 * an ImpactOrderDelegate for the activity callbacks and feeds the ticket's inputs into an
 * OrderFormBuilder. It wraps builder, delegate and the auto-submit flag in a
 * ClearPendingDialogAction stored as orderPanel, then creates a ManualCancelController as
 * orderLogic. Most other methods forward to that panel after casting it back to
 * ClearPendingDialogAction, so the panel must stay the object set in the constructor. onStart and
 * onStop pair up listener registration and panel start/stop, and attachActivity swaps in a
 * delegate bound to the new host before attaching the panel.
 */
package app.impact;

import account.Account;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.orders.BaseOrderFragment;
import atws.shared.activity.orders.ManualCancelController;
import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.OrderEntryCallbacks2;
import atws.shared.activity.orders.OrderEntryEventListener;
import atws.shared.activity.orders.OrderEntryLiveData;
import atws.shared.activity.orders.OrderFormBuilder;
import atws.shared.activity.orders.OrderValueKey;

import atws.shared.logos.CompanyLogoManager;

import control.Record;

import records.OrderDraft;

import editors.ClearPendingDialogAction;

import app.http2.CqeResult;

import app.marker.EventContractMultiExchangeParams;

import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.PositionDataHolder;

import org.json.JSONObject;

public class ImpactOrderSubscription extends BaseOrderFragment implements OrderEntryCallbacks2 {

    /**
     * Plain flag that this class only stores and returns through isFlagged and setFlagged.
     */
    public boolean flagged;

    public ImpactOrderSubscription(OrderEntryCallbacks activityContext, Record rec, char side, boolean modify,
            String contractDetailsId,
            OrderTypeToken orderType, Double limitPrice,
            String orderId,
            boolean autoSubmit,
            OrderValueKey orderValueKey,
            EventContractMultiExchangeParams eventParams) {
        // The superclass gets the callbacks' subscription callbacks, while the delegate below gets
        // the callbacks object itself.
        super(activityContext.getSubscriptionCallbacks());
        ImpactOrderDelegate delegate = new ImpactOrderDelegate(activityContext);
        OrderFormBuilder builder = buildOrderRequest(rec, side, modify, contractDetailsId, orderType, limitPrice, orderId, delegate, orderValueKey, eventParams);
        // The panel has to be in place before any forwarding method runs, since each one casts
        // orderPanel.
        setOrderPanel(new ClearPendingDialogAction(builder, delegate, autoSubmit));
        // The same callbacks object also serves as the cancel controller's host.
        orderLogic = createOrderState(activityContext);
    }

    /**
     * Public factory for orderLogic, called once from the constructor; a subclass can override it
     * to supply another controller.
     */
    public ManualCancelController createOrderState(ManualCancelController.ManualCancelHost activityContext) {
        return new ManualCancelController(activityContext);
    }

    @Override
    public void attachHost(BaseFragmentHost params) {
        super.attachHost(params);
    }

    public final OrderFormBuilder buildOrderRequest(Record rec, char side, boolean modify, String contractDetailsId, OrderTypeToken orderType, Double limitPrice, String orderId, ImpactOrderDelegate delegate, OrderValueKey orderValueKey, EventContractMultiExchangeParams eventParams) {
        // This subscription is passed as the builder's first two arguments, followed by the
        // delegate.
        OrderFormBuilder builder = new OrderFormBuilder(this, this, delegate);
        // Each input goes to one setter: modify to setEnabled, contractDetailsId to setText and
        // orderId to setTooltipText. orderValueKey goes to setResponseHandler and eventParams to
        // setLogger.
        builder.setSourceRecord(rec)
                .setSide(side)
                .setEnabled(modify)
                .setText(contractDetailsId)
                .setOrderType(orderType)
                .setLimitValue(limitPrice)
                .setTooltipText(orderId)
                .setResponseHandler(orderValueKey)
                .setLogger(eventParams);
        return builder;
    }

    public void bindActivity(OrderEntryCallbacks fragmentHost) {
        ((ClearPendingDialogAction) orderPanel).setDelegate(new ImpactOrderDelegate(fragmentHost));
    }

    @Override
    public void attachActivity(BaseFragmentHost params) {
        // The host must implement OrderEntryCallbacks or this cast throws. The panel's delegate is
        // replaced first, and only then is the panel attached to the host.
        bindActivity((OrderEntryCallbacks) params);
        ((ClearPendingDialogAction) orderPanel).attachActivity(params);
    }

    @Override
    public boolean isImpactMode() {
        return true;
    }

    public OrderEntryLiveData getOrderTemplate2() {
        return ((ClearPendingDialogAction) orderPanel).getLiveData();
    }

    /**
     * getOrderEntryLiveData and getOrderEntryData below both return this same live data object
     * from the panel.
     */
    public OrderEntryLiveData getOrderEntryLiveData() {
        return getOrderTemplate2();
    }

    public OrderEntryLiveData getOrderEntryData() {
        return getOrderTemplate2();
    }

    @Override
    public void setupOrderPage() {
        ((ClearPendingDialogAction) orderPanel).setupOrderPage();
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactOrderSubscription";
    }

    public void updateAccount(Long accountId, boolean asCurrent) {
        ((ClearPendingDialogAction) orderPanel).updateAccount(accountId, asCurrent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start order: superclass, then account listener, then panel, then recurring-investment
        // listener. onStop undoes them in reverse and calls super last.
        registerAccountListener();
        ((ClearPendingDialogAction) orderPanel).start();
        atws.shared.recurringinvestment.RecurringInvestmentManager.getInstance().addListener(recurringInvestmentListener);
        Record rec = getRecord();
        // A logo is requested only when the panel already has a record.
        if (rec != null) {
            CompanyLogoManager.getInstance().requestLogo(rec, CompanyLogoManager.CompanyLogoType.MARK_SMALL);
        }
    }

    @Override
    public void onStop() {
        unregisterAccountListener();
        ((ClearPendingDialogAction) orderPanel).stop();
        atws.shared.recurringinvestment.RecurringInvestmentManager.getInstance().removeListener(recurringInvestmentListener);
        super.onStop();
    }

    @Override
    public Record createRecord() {
        return ((ClearPendingDialogAction) orderPanel).createRecord();
    }

    @Override
    public void notifyDone() {
        ((ClearPendingDialogAction) orderPanel).notifyDone();
    }

    public ClearPendingDialogAction getController() {
        // Gives callers the panel with its concrete type; it is the same object every forwarding
        // method casts.
        return (ClearPendingDialogAction) orderPanel;
    }

    @Override
    public Account getAccount() {
        return ((ClearPendingDialogAction) orderPanel).getAccount();
    }

    /** The order is for this account from now on. */
    public void setAccount(Account account) {
        // Goes to the inherited updateAccount(Account); the Long overload above goes to the panel
        // instead.
        updateAccount(account);
    }

    public CqeResult getAccountSummary() {
        return ((ClearPendingDialogAction) orderPanel).getAccountSummary();
    }

    @Override
    public PositionDataHolder getOrderRules() {
        return ((ClearPendingDialogAction) orderPanel).getOrderRules();
    }

    @Override
    public boolean needsConfirmation() {
        return true;
    }

    @Override
    public void onClear() {
        ((ClearPendingDialogAction) orderPanel).onClear();
    }

    @Override
    public void resetBusy() {
        ((ClearPendingDialogAction) orderPanel).setBusy(false);
    }

    @Override
    public void onPreview(Long areaId, Long itemId, boolean areaIdActive) {
        ((ClearPendingDialogAction) orderPanel).onPreview(areaId, itemId, areaIdActive);
    }

    @Override
    public void onPreviewSuccess(Long areaId, Long orderId, String revision) {
        ((ClearPendingDialogAction) orderPanel).onPreviewSuccess(areaId, orderId, revision);
    }

    @Override
    public void onFailure() {
        ((ClearPendingDialogAction) orderPanel).onFailure();
        ((ClearPendingDialogAction) orderPanel).refreshOrder();
    }

    @Override
    public void setOrderDraft(OrderDraft orderDraft) {
        ((ClearPendingDialogAction) orderPanel).setOrderDraft(orderDraft);
    }

    @Override
    public OrderDraft getOrderDraft() {
        return ((ClearPendingDialogAction) orderPanel).getOrderDraft();
    }

    @Override
    public void onRulesUpdate(OrderRulesType param, JSONObject db) {
        ((ClearPendingDialogAction) orderPanel).onRulesUpdate(param, db);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void clearPending() {
        ((ClearPendingDialogAction) orderPanel).clearPending();
    }

    public boolean hasPendingChanges() {
        return ((ClearPendingDialogAction) orderPanel).hasPendingChanges();
    }

    @Override
    public OrderEntryEventListener getOrderTemplate() {
        // Returns orderPanel uncast, typed as the event listener.
        return orderPanel;
    }

    @Override
    public Record getRecord() {
        return ((ClearPendingDialogAction) orderPanel).getRecord();
    }

    /** The account's disclaimer to show with the order (none when the account has none). */
    public CqeResult getDisclaimer() {
        // The disclaimer is the same account summary object that getAccountSummary returns.
        return ((ClearPendingDialogAction) orderPanel).getAccountSummary();
    }

    /** While the order is being submitted the panel is busy. */
    public void setSubmitting(boolean submitting) {
        ((ClearPendingDialogAction) orderPanel).setBusy(submitting);
    }

    /** True once a preview response has come for the order. */
    public boolean hasPreview() {
        // getQuoteDetails is inherited, and any non-null value counts as a preview.
        return getQuoteDetails() != null;
    }

    /** The order starts with this size. */
    public void setPresetSize(double size) {
        setOrderAmount(size);
    }

    /**
     * Follows the existing order with this id; subscribe starts its status subscription at once,
     * otherwise it starts with the order subscription.
     */
    public void loadOrder(Long orderId, boolean subscribe) {
        orderPanel.subscribeOrderStatus(orderId, subscribe);
    }

    /** Asks for the account's order disclaimer, which getDisclaimer gives once it has come. */
    public void initOrder() {
        orderPanel.showHsbcDisclaimer();
    }

    /** The record of the order once it was sent (it has an order id); null before. */
    public Record getSubmittedRecord() {
        return getOrderId() != null ? getRecord() : null;
    }

    /** The order's record may be asked for a new snapshot (its market data allows snapshots). */
    public boolean isSnapshotRefreshAllowed() {
        Record record = getRecord();
        return record != null && record.isSnapshotAllowed();
    }
}
