/*
 * Order subscription logic that stops handling rules responses and rules failures once the order
 * preview's symbol marks the order as done or cancelled. The order lives in the preview state's
 * event data; getOrder reads it and setOrder replaces it. Rules applied while a rules response is
 * stored set rulesReceived, which enables submission through isSubmitDisabled. Preview and
 * rules-finished events go on to the order context only when the subscription has a record.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import atws.shared.orders.OrderStatus;

import control.Record;

import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderRulesType;

/**
 * Order handler that ignores order rules responses once the order is done or cancelled.
 */
public abstract class OrderHandlerBase extends BaseOrderSubscriptionLogic  {
    /**
     * Subscription taken from the form builder at construction; its record gates the forwarding
     * callbacks below.
     */
    public final OrderSubscription orderModel;

    public OrderHandlerBase(final OrderFormBuilder formBuilder) {
        super(formBuilder);
        this.orderModel = formBuilder.getOrderSubscription();
    }

    @Override
    public void postRulesResponse(final OrderRulesResponse response, OrderRulesType type, String marketDataType,  char side, Record symbolRec) {
        if (!isOrderDone()) {
            super.postRulesResponse(response, type, marketDataType, side, symbolRec);
        } else {
            log.debug("Order done: handleOrderRules ignored");
        }
    }

    @Override
    public void reportRulesFailure(OrderRulesType type, String message) {
        if (!isOrderDone()) {
            super.reportRulesFailure(type, message);
        } else {
            log.debug(String.format("Order done:handleOrderRulesFail \"%s\" ignored", message));
        }
    }

    public boolean isOrderDone() {
        final OrderData order = getOrder();
        // A null order counts as not done, and a null preview symbol is turned into a non-null
        // string before the status check.
        return order != null && OrderStatus.doneOrCancelled(StringUtils.notNull(order.getPreviewSymbol()));
    }

    public OrderData getOrder() {
        return getPreviewState().getEventData().getValue();
    }

    public void setOrder(OrderData m_order) {
        getPreviewState().setEvent(m_order);
    }

    public Double amount;

    public void setAmount(final Double amount) {
        this.amount = amount;
    }

    /** Submitting waits until the order rules arrived. */
    public boolean isSubmitDisabled() {
        return !isRulesReceived();
    }

    /** Asks for the order rules again, as the account they depend on may have changed. */
    public void refreshAccountRules() {
        requestInitialRulesType();
    }

    public boolean isRulesReceived() {
        return rulesReceived;
    }

    /**
     * Starts false and becomes true only in onRulesApplied; refreshAccountRules does not reset it.
     */
    public boolean rulesReceived = false;

    @Override
    public void onPreviewChanged() {
        if (orderModel.getRecord() != null) {
            getOrderContext().refreshPreview();
        }
    }

    @Override
    public void onRulesRequestDone() {
        if (orderModel.getRecord() != null) {
            getOrderContext().onRulesRequestFinished();
        }
    }

    @Override
    public void onRulesApplied(final OrderRulesResponse rules, final char exchangeSelected) {
        // The rules are passed on and marked as received only when a rules response is stored;
        // otherwise the call does nothing.
        if (getRulesResponse() != null) {
            getOrderContext().applyRules(rules, exchangeSelected);
            rulesReceived = true;
        }
    }
}
