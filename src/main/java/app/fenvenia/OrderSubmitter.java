/*
 * Resubmits an existing order with a new limit price. placeOrder validates the price, resets the
 * host and subscribes to the order's status. Data, error and done callbacks are passed to the
 * order panel. The empty callback rebuilds the order from the status record with the new limit
 * price and submits it.
 */
package app.fenvenia;

import account.Account;
import account.AllocationDataHolder;

import control.Control;
import control.FractionalPrice;
import control.PriceRule;

import java.util.Map;

import orders.OrderItem;
import orders.OrderRequestCallback;
import orders.OrderRulesResponse;
import orders.OrderStatusRecord;

public class OrderSubmitter {
    public final OrderDialogCallback host;
    public final OrderRulesResponse orderRules;
	public double limitPrice = -1.0;

    public OrderSubmitter(OrderDialogCallback options, final OrderRulesResponse orderRules) {
        host = options;
        this.orderRules = orderRules;
    }
	
	/**
	 * Returns null when the rule cannot parse the string, otherwise the boxed value. It is used
	 * for the stop price.
	 */
	public final Double resolveValue(String string, PriceRule snapshot) {
        FractionalPrice parsedPrice = snapshot.parse(string);
        return parsedPrice == null ? null : parsedPrice.boxValue();
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

	public double getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(double value) {
        limitPrice = value;
    }

    /**
     * Copies the fields from the status record, except that the limit price comes from the
     * argument and the stop is re-parsed with the price rule. The allocation key comes from the
     * account found by id, or is null when none is found.
     */
    public void submit(OrderStatusRecord orderStatusRecord, double limitPrice) {
        PriceRule snapshot = orderRules.getPriceRules();
        Account account = AllocationDataHolder.findAccount(orderStatusRecord.getAccountId());
		OrderItem clone = new OrderItem(
                orderStatusRecord.getAccountId(),
                orderStatusRecord.getConidex(),
                orderStatusRecord.getSide(),
                orderStatusRecord.getTotalQuantity(),
                orderStatusRecord.getDisplay(),
                orderStatusRecord.getOrderType(),
                limitPrice,
                resolveValue(orderStatusRecord.getStop(), snapshot),
                orderStatusRecord.getOffsetAmount(),
                orderStatusRecord.getOffsetPercent(),
                orderStatusRecord.getTrailingAmount(),
                orderStatusRecord.getTif(),
                orderStatusRecord.getStartTime(),
                orderStatusRecord.getEndTime(),
                orderStatusRecord.orderId,
                orderStatusRecord.getOutsideRth(),
                orderStatusRecord.getOptionAccount(),
                orderStatusRecord.getRelatedOrderId(),
                orderStatusRecord.getParentOrderId(),
                Boolean.FALSE,
                orderStatusRecord.getLmtPriceOffset(),
                orderStatusRecord.getTrailingAmountUnit(),
                null,
                orderStatusRecord.getUsePriceManagementAlgo(),
                false,
                account != null ? account.getAllocationKey() : null
        );
        // The flag and the "mBook" notes are set after construction, before the order is sent.
        clone.setFlag(Boolean.TRUE);
        clone.setNotes("mBook");
        Control.getInstance().submitOrder(clone, host.getOrderPanel());
    }

    public void placeOrder(final Long orderId, final double limitPrice) {
        // An invalid price returns before the host is reset or any status request is made.
        if (!host.validatePrice(limitPrice)) {
            return;
        }
        final OrderStatusRecord orderStatusRecord = new OrderStatusRecord(orderId);
        host.reset();
        orderStatusRecord.subscribeStatus(new OrderRequestCallback() {

            @Override
            public void onDone() {
                host.getOrderPanel().onDone();
            }

            @Override
            public void onData(Map map, Long orderId, Long orderStatusId, String parentOrderId, String bracketOrders) {
                host.getOrderPanel().notifySubmitSuccess(map, orderId, orderStatusId, parentOrderId, bracketOrders);
            }

            @Override
            public void onError(String message) {
                host.getOrderPanel().showError(message);
            }

            @Override
            public void onEmpty() {
                // submit runs only from this callback, with the limitPrice captured by placeOrder.
                submit(orderStatusRecord, limitPrice);
            }
        }, false, 30000L);
    }
}
