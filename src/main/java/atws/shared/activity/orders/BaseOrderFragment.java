/*
 * Forwards order-screen calls to an order panel held in orderPanel, which may be null. When it is
 * null, those calls do nothing or return null. It ties that panel to the host lifecycle:
 * attachFragment binds the host, onSubscribe and onUnsubscribe refresh or clear the activity's
 * base-currency and order-conditions models and switch the event contract selector on or off.
 * Account changes and recurring-investment updates come back as a layout update or a refreshOrder.
 * refreshOrder ends in updateOrderFragment, which hands the current record to the host, either
 * directly on the UI thread or through a deferred OrderRefreshTask.
 */
package atws.shared.activity.orders;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import account.Account;
import account.AccountListener;

import atws.activity.base.BaseFragmentHost;
import atws.activity.orders.ecselector.EventContractSelector;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.recurringinvestment.RecurringInvListener;

import control.Control;
import control.EventContractData;
import control.Record;

import records.OrderDraft;

import java.io.Serializable;
import java.util.Collection;

import app.logging.StringUtils;

import app.marker.EventContractMultiExchangeParams;

import order.state.OrderPreviewSession;
import order.state.OrderPreviewState;
import order.state.OrderStatusFlags;

import orders.OrderData;
import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.PositionDataHolder;
import orders.RawOrdersListener;

public abstract class BaseOrderFragment extends OrderSubscription implements OrderEntryCallbacks2 {

    /**
     * Created on first use by getRefreshTask and reused after that.
     */
    public OrderRefreshTask refreshTask;

    /**
     * Set through setOrderPanel. Most methods copy it into a local before the null check, so the
     * check and the call use the same reference.
     */
    public OrderSubscriptionLogic orderPanel;

    /**
     * Used only by cancelOrder and getOrderLogic. While it is null, a cancel request is logged and
     * dropped.
     */
    public ManualCancelController orderLogic;

    /**
     * Name/value pair, serializable so it can be kept with saved state. getBooleanValue reads its
     * value.
     */
    public OrderStatePair orderKey;

    /**
     * Final, so the instance given to registerAccountListener is the same one
     * unregisterAccountListener removes.
     */
    public final AccountListener accountListener = new AccountListener() {
        private void notifyPanel() {
            OrderSubscriptionLogic ptrPnl = orderPanel;
            if (ptrPnl != null) {
                ptrPnl.updateViewLayout();
            }
        }

        @Override
        public void onAccountsChanged() {
            // The layout update is posted to the UI thread instead of running on the caller's
            // thread.
            BaseTwsPlatform.runOnUiThread(this::notifyPanel);
        }
    };

    /**
     * Any recurring-investment change reruns refreshOrder, so the host gets the current record
     * again.
     */
    public RecurringInvListener recurringInvestmentListener = this::refreshOrder;

    /**
     * Only stored and returned here; nothing in this class runs it.
     */
    public Runnable pendingAction;

    public BaseOrderFragment(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public abstract PositionDataHolder getOrderRules();

    public abstract void setupOrderPage();

    /** Market data may go to snapshot mode once the panel and the host have their order rules. */
    public boolean canSwitchToSnapshot(OrderEntryCallbacks host) {
        // Needs both the panel's own rules (isPanelLoaded) and the host's rules; either one
        // missing keeps streaming mode.
        return isPanelLoaded() && host.isRulesLoaded();
    }

    public Collection getOrderPanelItems() {
        // Raw collection of the panel's algo configs; null when no panel is set.
        return orderPanel != null ? orderPanel.getAlgoConfigs() : null;
    }

    public abstract OrderDraft getOrderDraft();

    public abstract OrderEntryEventListener getOrderTemplate();

    @Override
    public OrderItem createOrderRequest() {
        // Needs both the panel and its order context; if either is missing the method returns null
        // and no order is built.
        final OrderActivityCallbacks orderContext = orderPanel != null ? orderPanel.getOrderContext() : null;
        return orderContext != null ? orderContext.createOrder(new OrderFlags(false, true, true, false)) : null;
    }

    public void onPanelShow() {
        OrderSubscriptionLogic pPanel = orderPanel;
        if (pPanel != null) {
            pPanel.refreshPriceSubscription();
        }
    }

    public void onPanelRefresh() {
        OrderSubscriptionLogic pPanel = orderPanel;
        if (pPanel != null) {
            pPanel.resyncMissingRecord();
        }
    }

    public void onPanelHide() {
        OrderSubscriptionLogic pPanel = orderPanel;
        if (pPanel != null) {
            pPanel.refreshAlerts();
        }
    }

    public void setOrderPanel(OrderSubscriptionLogic panel) {
        orderPanel = panel;
    }

    @Override
    public void attachFragment(BaseFragmentHost host) {
        // Order matters: the superclass binds first, then attachHost, then attachActivity, so
        // subclass overrides see a bound fragment.
        super.attachFragment(host);
        attachHost(host);
        attachActivity(host);
    }

    /** The order screen's host was bound; order subscriptions that keep host state override this. */
    public void attachHost(BaseFragmentHost host) {
    }

    /** The bound host, for the order panel that works in its activity; after attachHost. */
    public void attachActivity(BaseFragmentHost host) {
    }

    /** The order entry runs in impact mode. */
    public boolean isImpactMode() {
        // The base class does not run in impact mode; subclasses override this to switch it on.
        return false;
    }

    /** The order panel is no longer busy; subscriptions with a panel that shows it override this. */
    public void resetBusy() {
    }

    /**
     * Final. Does nothing unless the host implements OrderEntryCallbacks; otherwise passes it the
     * current record.
     */
    public final void updateOrderFragment() {
        final BaseFragmentHost bomActivity = getFragmentHost();
        if (bomActivity instanceof OrderEntryCallbacks) {
            ((OrderEntryCallbacks) bomActivity).onRecordLoaded(getRecord());
        }
    }

    /**
     * When getTable() is null, the work goes through the deferred OrderRefreshTask, whose
     * performAction calls updateOrderFragment. Otherwise updateOrderFragment is posted straight to
     * the UI thread.
     */
    public final void refreshOrder() {
        if (getTable() == null) {
            getRefreshTask().start();
        } else {
            runOnUiThread(this::updateOrderFragment);
        }
    }

    public OrderStatePair getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(OrderStatePair orderKey) {
        this.orderKey = orderKey;
    }

    public void applyOrderToPanel() {
        OrderSubscriptionLogic pPanel = orderPanel;
        if (pPanel != null) {
            // The panel's current order is wrapped in a parcelable before the preview is
            // refreshed.
            pPanel.refreshPreviewForOrder(OrderDataParcelable.fromOrderData(getOrder()));
        }
    }

    public void clearOrderPanel() {
        OrderSubscriptionLogic pPanel = orderPanel;
        if (pPanel != null) {
            pPanel.clearOrderPreview();
        }
    }

    public void setOrderSide(EventContractData.Side action) {
        OrderSubscriptionLogic prtLgc = orderPanel;
        if (prtLgc != null) {
            prtLgc.setSide(action);
        }
    }

    public boolean isPanelLoaded() {
        // False both without a panel and before the panel has received its rules.
        return orderPanel != null && orderPanel.isRulesReceived();
    }

    public void setPanelEnabled(boolean value) {
        if (orderPanel == null) {
            return;
        }
        // The flag is passed on as the panel's suppress-account-update setting.
        orderPanel.setSuppressAccountUpdate(value);
    }

    public void setPanelBusy(boolean flag) {
        // Without an activity the busy flag is not set at all, even if a panel exists.
        if (activity() != null) {
            OrderSubscriptionLogic prtlgc = orderPanel;
            if (prtlgc != null) {
                prtlgc.setRefreshRequested(flag);
            }
        }
    }

    public void setPanelActive(boolean value) {
        OrderSubscriptionLogic prtlgc = orderPanel;
        if (prtlgc != null) {
            prtlgc.setModifyPending(value);
        }
    }

    public boolean isPanelVisible() {
        OrderSubscriptionLogic logic = orderPanel;
        // Reports the panel's refresh-requested flag, the same flag setPanelBusy sets and onClear
        // resets; false without a panel.
        return (logic != null && logic.isRefreshRequested());
    }

    public void setOrderAmount(double value) {
        // Typed as the OrderHandlerBase supertype here; only setAmount is needed.
        OrderHandlerBase ordrPnl = orderPanel;
        if (ordrPnl != null) {
            ordrPnl.setAmount(value);
        }
    }

    public void showOrder(OrderItem origOrder) {
        OrderSubscriptionLogic prtLgc = orderPanel;
        if (prtLgc != null) {
            prtLgc.sendOrderCostReport(origOrder, getOrderPanel());
        }
    }

    /** The record of the order's contract. */
    public Record getCurrentRecord() {
        OrderSubscriptionLogic pnl = orderPanel;
        return pnl != null ? pnl.getRecord() : null;
    }

    public Account getAccountOrDefault() {
        OrderSubscriptionLogic pnl = orderPanel;
        return pnl != null ? pnl.getAccountOrDefault() : null;
    }

    public void loadOrderRecord(Record rec, String accountName) {
        OrderSubscriptionLogic pnl = orderPanel;
        if (pnl != null) {
            pnl.updateRecordWithKey(rec, accountName);
        }
    }

    @Override
    public OrderData getOrder() {
        OrderHandlerBase pnl = orderPanel;
        return pnl != null ? pnl.getOrder() : null;
    }

    public OrderStatusFlags getQuoteSource() {
        OrderSubscriptionLogic prtLgc = orderPanel;
        return prtLgc != null ? prtLgc.getCostReportStatsHolder() : null;
    }

    public void setOrderDraft(OrderDraft draft) {
        final OrderSubscriptionLogic ordrPnl = orderPanel;
        if (ordrPnl != null) {
            ordrPnl.setPrimaryListener(draft);
        }
    }

    @Override
    public void onClear() {
        OrderSubscriptionLogic plPanel = orderPanel;
        if (plPanel != null) {
            // Resets the refresh-requested flag, so isPanelVisible then reports false.
            plPanel.setRefreshRequested(false);
        }
    }

    public void requestRules() {
        OrderSubscriptionLogic plPanel = orderPanel;
        if (plPanel != null) {
            plPanel.requestInitialRules();
        }
    }

    public void cancelOrder(Account account) {
        // Cancels go through orderLogic with the given account, not through the panel.
        if (orderLogic != null) {
            orderLogic.onCancelRequested(account);
        } else {
            getLogger().log("cancelOrder failed: order logic isn't instanced");
        }
    }

    public ManualCancelController getOrderLogic() {
        return orderLogic;
    }

    public OrderRulesResponse getOrderRulesResponse() {
        OrderSubscriptionLogic prtPnl = orderPanel;
        return prtPnl != null ? prtPnl.getRulesResponse() : null;
    }

    /** The message last shown through setPriceText. */
    public String getPriceText() {
        // Reads the message of the inherited errorState.
        return errorState.message;
    }

    public OrderRulesResponse getRulesResponse() {
        // Same result as getOrderRulesResponse; null without a panel.
        return getOrderRulesResponse();
    }

    /** The streaming market data draft: the panel's primary listener (the snapshot draft is getOrderDraft's). */
    public void updateOrderDraft(OrderDraft orddrft) {
        final OrderSubscriptionLogic ordrPnl = orderPanel;
        if (ordrPnl != null) {
            // Same call as setOrderDraft; both replace the panel's primary listener with the
            // draft.
            ordrPnl.setPrimaryListener(orddrft);
        }
    }

    public EventContractMultiExchangeParams getOrderStatus() {
        OrderSubscriptionLogic plPanel = orderPanel;
        return plPanel != null ? plPanel.getQuoteInfo() : null;
    }

    /** The exchanges of the order's event contract; null without quote info. */
    public ExchangeList getExchanges() {
        EventContractMultiExchangeParams params = getOrderStatus();
        // Wraps the quote info's conId exchange list; null when there is no panel or no quote
        // info.
        return params != null ? new ExchangeList(params.getConIdExList()) : null;
    }

    public Runnable getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    public BuyingPowerDisplay getOrderPanelState() {
        OrderSubscriptionLogic rdPanel = orderPanel;
        return rdPanel != null ? rdPanel.getBuyingPowerDisplay() : null;
    }

    public RawOrdersListener getOrderInfo() {
        OrderSubscriptionLogic plPanel = orderPanel;
        return plPanel != null ? plPanel.getCancelOrderCallback() : null;
    }

    public Long getOrderId() {
        OrderSubscriptionLogic orderRuleLsnr = orderPanel;
        return orderRuleLsnr != null ? orderRuleLsnr.getOrderId() : null;
    }

    /** Submits the order of the bound order screen (again, see restart). */
    @Override
    public void onSubmit() {
        // Forwards to the bound fragment host if it implements OrderEntryCallbacks; otherwise the
        // submit is ignored.
        BaseFragmentHost host = getFragment();
        if (host instanceof OrderEntryCallbacks) {
            ((OrderEntryCallbacks) host).onSubmit();
        }
    }

    @Override
    public void onFailure() {
        OrderSubscriptionLogic pnl = orderPanel;
        if (pnl != null) {
            // The view is reset before the order rules are reloaded, so the reloaded rules fill a
            // cleared panel.
            pnl.notifyViewReset();
            orderPanel.reloadOrderRules();
        }
    }

    public OrderPreviewSession.ImpactPreviewResponse getQuoteDetails() {
        final OrderPreviewState previewData = getQuoteData();
        // Null when there is no panel or the preview state has no current order.
        return previewData != null ? previewData.resolveOrder() : null;
    }

    public OrderPreviewState getQuoteData() {
        OrderSubscriptionLogic pnl = orderPanel;
        // Expects the panel's preview state to be present; only the panel itself is checked for
        // null.
        return pnl != null ? pnl.getPreviewState().getCurrentOrder() : null;
    }

    public void notifyDone() {
        final OrderSubscriptionLogic plPanel = orderPanel;
        if (plPanel != null) {
            plPanel.requestInitialRulesType();
        }
    }

    public void updateAccount(Account account) {
        OrderSubscriptionLogic prtlgc = orderPanel;
        if (prtlgc != null) {
            // The panel takes the new account first, then refreshOrder runs even when there is no
            // panel.
            prtlgc.onAccountChanged(account);
        }
        refreshOrder();
    }

    public OrderDraft getPanelOrderDraft() {
        OrderSubscriptionLogic pnl = orderPanel;
        return pnl != null ? pnl.getPrimaryListener() : null;
    }

    public void processCurrentOrder() {
        // The current order is null without a panel and is passed on to the inherited preview
        // request as is.
        requestOrderPreviewWithEuCostReport(getOrder());
    }

    @Override
    public EventContractSelector getEcSelector() {
        OrderSubscriptionLogic pnl = orderPanel;
        return pnl != null ? pnl.getEcSelector() : null;
    }

    @Override
    public void onSubscribe() {
        Activity activity = activity();
        // Model refreshes and selector activation run only when the activity is a
        // FragmentActivity.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            BaseCurrencyViewModel.getBaseCurrencyModel(fragmentActivity).requestRefresh();
            BaseCurrencyViewModel.getOrderConditionsModel(fragmentActivity).requestRefresh();
            EventContractSelector ecSelector = getEcSelector();
            if (ecSelector != null) {
                ecSelector.activate();
            }
        }
    }

    @Override
    public void onUnsubscribe() {
        final Activity eventActivity = activity();
        if (eventActivity instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) eventActivity;
            BaseCurrencyViewModel.getBaseCurrencyModel(activity).clearPending();
            BaseCurrencyViewModel.getOrderConditionsModel(activity).clearPending();
        }
        // Deactivation runs whatever the activity type, unlike activation in onSubscribe.
        EventContractSelector ecSelector = getEcSelector();
        if (ecSelector != null) {
            ecSelector.deactivate();
        }
        // The superclass unsubscribes last, after the models are cleared and the selector is off.
        super.onUnsubscribe();
    }

    public void registerAccountListener() {
        Control.getInstance().addAccountListener(accountListener);
    }

    public void unregisterAccountListener() {
        Control.getInstance().removeAccountListener(accountListener);
    }

    @Override
    public void clearStateSync(StateBoundSubscription.ActivityState state) {
        // A message dialog state resets the panel view before the superclass clears the state.
        // After clearing, every state type gets a posted view refresh.
        if (getTable() instanceof StateBoundSubscription.MessageDialogState) {
            OrderSubscriptionLogic pPanel = orderPanel;
            if (pPanel != null) {
                pPanel.notifyViewReset();
            }
        }
        super.clearStateSync(state);
        OrderSubscriptionLogic pPanel2 = orderPanel;
        if (pPanel2 != null) {
            pPanel2.postRefreshView();
        }
    }

    /**
     * Final, so refreshOrder always gets this lazily created task and not a subclass variant.
     */
    public final OrderRefreshTask getRefreshTask() {
        if (refreshTask == null) {
            refreshTask = new OrderRefreshTask();
        }
        return refreshTask;
    }

    /**
     * Inner, not static, so performAction can call the enclosing fragment's updateOrderFragment;
     * the activity argument is not used.
     */
    public class OrderRefreshTask extends StateBoundSubscription.DeferredState {
        public OrderRefreshTask() {
            super();
        }

        @Override
        public void performAction(Activity ownerActivity) {
            updateOrderFragment();
        }
    }

    public static class OrderStatePair implements Serializable {
        public final String name;
        public final String value;

        public OrderStatePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Boolean getBooleanValue() {
            // A non-empty value gives TRUE; an empty value gives null, never FALSE.
            return StringUtils.isNotEmpty(value) ? Boolean.TRUE : null;
        }

        public String getValue() {
            return value;
        }
    }
}
