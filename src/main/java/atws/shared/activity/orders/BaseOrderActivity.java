/*
 * Base screen logic for one order on one contract, built from a bundle that must carry the
 * contract key. While subscribed, it holds three feeds: a market record subscription, an
 * order-rules request and an order-status tracker. It also listens for recurring-investment
 * changes. Callbacks from these feeds arrive off the UI thread and are re-posted with
 * runOnUiThread before they reach the bound fragment. onSubscribe opens the feeds in a fixed order
 * and onUnsubscribe closes them again. Cancel and modify helpers flip the record subscription, and
 * subclasses supply the order details, the reporter and the handling of received rules.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.orders.OrderStatus;
import atws.shared.recurringinvestment.RecurringInvListener;
import atws.shared.recurringinvestment.RecurringInvestmentManager;

import app.logging.StringUtils;

import app.contracts.ComboContract;
import app.contracts.ContractOpener;

import control.Control;
import control.ContractProvider;
import control.FixTagChangesSet;
import control.Record;
import control.RecordListener;

import app.impact.icons.FlagSet;

import java.util.Map;

import orders.OrderData;
import orders.OrderMessage2;
import orders.OrderRulesListener;
import orders.OrderRulesParams;
import orders.OrderRulesResponse;
import orders.RawOrdersListener;

import records.RecordUpdateListener;

public abstract class BaseOrderActivity extends ActivityChartHelper implements OrderEntryCallbacks2, RawOrdersListener {
    /**
     * Falls back to Long.MAX_VALUE when the bundle has no order id.
     */
    public final long orderId;
    public final char orderSide;
    public final ComboContract conidExchange;
    public final Record record;
    public final OrderSubmissionHolder orderTracker;

    public final StateBoundSubscription.MessageDialogState errorMessages = new StateBoundSubscription.MessageDialogState();
    public final StateBoundSubscription.ProgressDialogState pendingState = new StateBoundSubscription.ProgressDialogState(true);

    /**
     * Any recurring-investment change only schedules a view refresh on the UI thread.
     */
    public final RecurringInvListener recurringListener = () -> scheduleRefresh();

    /**
     * Kept so that onUnsubscribe can cancel the same rules request.
     */
    public String orderRulesRequestId;

    public abstract OrderData getOrderDetails();

    public final ContractProvider recordListener = new ContractProvider() {
        @Override
        public FlagSet getContractInfo() {
            return getReporter();
        }

        @Override
        public void onRecordEvent(Record aRecord, FixTagChangesSet changes) {
            runOnUiThread(() -> notifyRecordChanged(aRecord));
        }

        // Only fragments that implement RecordUpdateListener and are still attached to an activity
        // get the update; other fragments are skipped.
        private void notifyRecordChanged(Record aRecord) {
            BaseFragmentHost fragment = getHostFragment();
            if (fragment instanceof RecordUpdateListener && fragment.getHostActivity() != null) {
                ((RecordUpdateListener) fragment).onRecordUpdate(aRecord);
            }
        }
    };

    public final OrderSubmissionHolder.OrderStateListener trackerListener = new OrderSubmissionHolder.OrderStateListener() {
        @Override
        public void onTrackerChanged(OrderSubmissionHolder.ChangeTracker tracker) {
        }

        @Override
        public void onCleared() {
            // When the tracker reports it was cleared, the record subscription is dropped and
            // taken again through cancelOrder.
            cancelOrder();
        }
    };

    public final OrderRulesListener orderRulesListener = new OrderRulesListener() {
        @Override
        public void onError(String error) {
            logger().err(".IOrderRulesProcessor failed:" + error);
        }

        @Override
        public void onRules(OrderRulesResponse rules) {
            // Stored before posting, so getOrderRules already returns the new rules by the time
            // onOrderRulesReceived runs on the UI thread.
            orderRules = rules;
            runOnUiThread(() -> onOrderRulesReceived(rules));
        }
    };
    public OrderRulesResponse orderRules;

    public BaseOrderActivity(BaseSubscription.SubscriptionKey key, Bundle b) {
        super(key);

        String conidExchStr = b.getString("atws.activity.conidExchange", null);

        // The contract key is required; without it construction fails at once with
        // IllegalArgumentException.
        if (conidExchStr == null) {
            throw new IllegalArgumentException("CONID_EXCHANGE is mandatory but was not found");
        }

        conidExchange = new ComboContract(conidExchStr);

        // The record name is "0" when contract details are enabled and null otherwise; each branch
        // builds its own ComboContract from the same string.
        if (ContractOpener.isDetailsEnabled()) {
            record = Control.getInstance().getRecordWithName(new ComboContract(conidExchStr), "0");
        } else {
            record = Control.getInstance().getRecordWithName(new ComboContract(conidExchStr), null);
        }

        orderSide = b.getChar("atws.act.contractdetails.orderSide");
        orderId = b.getLong("atws.act.order.orderId", Long.MAX_VALUE);
        // The tracker needs the order id, so it can only be built after that id is read.
        orderTracker = new OrderSubmissionHolder(this, orderId, trackerListener);
    }

    private void scheduleRefresh() {
        runOnUiThread(() -> refreshView());
    }

    public Record getRecord() {
        return record;
    }

    public final void cancelOrder() {
        // Unsubscribes and then resubscribes the listener on the same record, so the record is
        // requested again.
        Record aRecord = getRecord();
        submitCancel(aRecord);
        submitModify(aRecord);
    }

    public final void submitModify(Record record) {
        // An update is sent only when subscribe returns true; a false result sends nothing.
        if (record.subscribe(recordListener, true)) {
            Control.getInstance().sendRecordsUpdate(record);
        }
    }

    public final void submitCancel(Record record) {
        if (record.unsubscribe(recordListener, true)) {
            Control.getInstance().sendRecordsUpdate(record);
        }
    }

    private void refreshView() {
        // The host fragment is cast to RecordListener before the null check, and it only gets the
        // current record when it is non-null.
        RecordListener fragment = (RecordListener) getHostFragment();
        Record record = getRecord();
        if (fragment != null) {
            fragment.onRecordChanged(record);
        }
    }

    @Override
    public void setPriceText(String aPriceText) {
        errorMessages.show3(aPriceText);
    }

    public abstract void onOrderRulesReceived(OrderRulesResponse orderRules);

    public abstract FlagSet getReporter();

    @Override
    public void onClear() {
        clearStateSync(pendingState);
    }

    @Override
    public void onActivityBind(Activity hostActivity) {
    }

    @Override
    public void onFragmentBind(BaseFragmentHost hostFragment) {
        super.onFragmentBind(hostFragment);
        Record record = getRecord();
        // Replays the current record with no change set, so a newly bound fragment gets data
        // without waiting for the next market tick.
        recordListener.onRecordEvent(record, null);
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost hostFragment) {
        // The tracker drops its view before the base class unbinds the fragment.
        orderTracker.detachView();
        super.onFragmentUnbind(hostFragment);
    }

    @Override
    public void onActivityUnbind(Activity hostActivity) {
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // The request id is kept for cancelOrderRules; only the contract spec and the side are
        // sent, and the other two parameters are null.
        orderRulesRequestId = Control.getInstance().requestOrderRules(new OrderRulesParams(conidExchange.getSpec(), orderSide, null, null), orderRulesListener);
        orderTracker.subscribe(true);
        // Uses the same subscribe path as submitModify, so the record update is sent only if the
        // subscription is newly added.
        submitModify(getRecord());

        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    @Override
    public void onData(OrderMessage2 data) {
        String reason = data.getMessageText();
        String text = ".onOrderCancelled OK: " + reason + ", failureList=" + data.getClientOrderId();
        if (logger().isDebugEnabled()) {
            logger().log(text);
        }
        // A non-empty message text is shown as the message. Otherwise clearStateSync is called
        // with null.
        if (StringUtils.isNotEmpty(reason)) {
            setPriceText(reason);
        } else {
            clearStateSync(null);
        }
    }

    @Override
    public void onUnsubscribe() {
        // Closes the same feeds that onSubscribe opened.
        submitCancel(getRecord());
        orderTracker.unsubscribe();
        Control.getInstance().cancelOrderRules(orderRulesRequestId);

        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
    }

    @Override
    public void updateRules(Map newRules, Long pcap1, Long pcap2, String primaryGroupId, String secondaryGroupId) {
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    @Override
    public void notifyDone() {
        clearStateSync(pendingState);
    }

    public boolean canCancelOrder() {
        // All three checks must pass: logged in, order active, and a parsed status that
        // OrderStatus allows to be cancelled. The order details are fetched twice.
        return Control.getInstance().isLoggedIn() &&
                getOrderDetails().isActive() &&
                OrderStatus.cancellationAllowed(StringUtils.parseStatus(getOrderDetails().getStatus()));
    }

    /** The record of the order's contract (getRecord). */
    public Record record() {
        return getRecord();
    }

    /** The order can be cancelled now (as canCancelOrder). */
    public boolean isCancelAllowed() {
        return canCancelOrder();
    }

    /**
     * Before a cancel is sent: the order's status is followed (subscribed when not yet) and the
     * last status is forgotten, so the status the cancel brings is seen as a change.
     */
    public void prepareCancel() {
        orderTracker.subscribe(true);
        // The tracker may still be null right after subscribing, so reset is skipped in that case.
        if (orderTracker.tracker != null) {
            orderTracker.tracker.reset();
        }
    }

    public ComboContract getConidExchange() {
        return conidExchange;
    }

    public OrderSubmissionHolder getOrderTracker() {
        return orderTracker;
    }

    @Override
    public void onError(String error) {
        logger().err(".fail Order cancel failed: " + error);
        // The error text is shown to the user through the same message state as setPriceText.
        setPriceText(error);
    }
}
