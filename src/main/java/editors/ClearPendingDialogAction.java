package editors;

import account.Account;

import app.http2.CqeResult;
import app.impact.ImpactOrderDelegate;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.orders.OrderEntryLiveData;
import atws.shared.activity.orders.OrderFormBuilder;
import atws.shared.activity.orders.OrderSubscriptionLogic;

import control.Control;
import control.Record;

import orders.OrderRulesType;
import orders.PositionDataHolder;

import org.json.JSONObject;

import records.OrderDraft;

/**
 * The order panel of the impact order screen: the order logic of the shared order screens, bound
 * to an impact order delegate, with the screen's live data and a busy state. With auto submit, an
 * order whose preview succeeds is sent at once.
 */
public class ClearPendingDialogAction extends OrderSubscriptionLogic {
    private ImpactOrderDelegate delegate;
    private final boolean autoSubmit;
    private final OrderEntryLiveData liveData = new OrderEntryLiveData();
    private boolean busy;

    public ClearPendingDialogAction(OrderFormBuilder builder, ImpactOrderDelegate delegate, boolean autoSubmit) {
        super(builder, delegate, false);
        this.delegate = delegate;
        this.autoSubmit = autoSubmit;
    }

    /**
     * Later view calls go to the new delegate.
     */
    public void setDelegate(ImpactOrderDelegate delegate) {
        this.delegate = delegate;
        this.view = delegate;
    }

    public void attachActivity(BaseFragmentHost host) {
        initialize(host);
    }

    public OrderEntryLiveData getLiveData() {
        return liveData;
    }

    /**
     * Shows the order as it stands and the rules of its account.
     */
    public void setupOrderPage() {
        pushOrderStateToView();
        refreshOrderState();
    }

    /**
     * Selects the account with the given id; asCurrent makes it the account of the session too.
     */
    public void updateAccount(Long accountId, boolean asCurrent) {
        if (accountId == null) {
            return;
        }
        String id = String.valueOf(accountId);
        Control control = Control.getInstance();
        for (Object item : control.getAllocationHolder().getAccounts()) {
            Account account = (Account) item;
            if (id.equals(account.getAccountId())) {
                onAccountChanged(account);
                if (asCurrent) {
                    control.setAccount(id);
                }
                return;
            }
        }
    }

    /** The screen's subscription starts: the account, prices and alerts, and the order (its record and rules). */
    public void start() {
        ensureAccountListener();
        refreshPriceSubscription();
        refreshAlerts();
        resubscribeOrders();
    }

    public void stop() {
        removeAccountListener();
        releaseOrderRules();
    }

    /**
     * The record of the contract being ordered.
     */
    public Record createRecord() {
        return findCurrentRecord();
    }

    public Record getRecord() {
        return findCurrentRecord();
    }

    /**
     * The order is done: the busy state ends and the view is refreshed.
     */
    public void notifyDone() {
        setBusy(false);
        postRefreshView();
    }

    public Account getAccount() {
        return getAccountOrDefault();
    }

    /**
     * The account message to show with the order (a disclaimer, when the account has one).
     */
    public CqeResult getAccountSummary() {
        return getHsbcDisclaimer();
    }

    public PositionDataHolder getOrderRules() {
        return orderRules.getPosition();
    }

    /**
     * Forgets the previewed order and any pending change.
     */
    public void onClear() {
        clearPending();
        refreshOrderState();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void onPreview(Long areaId, Long itemId, boolean areaIdActive) {
        setBusy(true);
        if (areaIdActive || !isOcaPreviewRunning()) {
            requestPreview();
        }
    }

    public void onPreviewSuccess(Long areaId, Long orderId, String revision) {
        setBusy(false);
        if (autoSubmit && !busy && delegate != null && !delegate.isTransmitting()) {
            delegate.submit();
        }
    }

    public void onFailure() {
        setBusy(false);
        postRefreshView();
    }

    public void refreshOrder() {
        refreshOrderState();
    }

    public void setOrderDraft(OrderDraft orderDraft) {
        setPrimaryListener(orderDraft);
    }

    public OrderDraft getOrderDraft() {
        return getPrimaryListener();
    }

    /**
     * New rules of the given kind arrived: the order is checked against them again.
     */
    public void onRulesUpdate(OrderRulesType type, JSONObject data) {
        setRefreshRequested(true);
        refreshAndPreview();
    }

    public void clearPending() {
        setCancelPending(false);
        setModifyPending(false);
        setRefreshRequested(false);
    }

    public boolean hasPendingChanges() {
        return cancelPending || modifyPending || isRefreshRequested();
    }
}
