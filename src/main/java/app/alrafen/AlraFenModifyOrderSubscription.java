/*
 * Order subscription for modifying an order that hands price, quantity and rule queries to an
 * OrderSubmitter, built in the constructor with this subscription and the given rules. Price reads
 * and writes go to the submitter's limit price, and a quantity update places the order through the
 * submitter with the order id.
 */
package app.alrafen;

import atws.shared.activity.base.BaseSubscription;

import app.fenvenia.OrderDialogCallback;
import app.fenvenia.OrderSubmitter;

import orders.OrderRulesResponse;

public class AlraFenModifyOrderSubscription extends AlraFenBaseSubscription implements OrderDialogCallback {
    public final OrderSubmitter modifyOrderHelper;

    @Override
    public double getPrice() {
        return this.modifyOrderHelper.getLimitPrice();
    }

    @Override
    public void setPrice(double price) {
        this.modifyOrderHelper.setLimitPrice(price);
    }

    @Override
    public void updateQuantity(Long orderId, double newQuantity) {
        this.modifyOrderHelper.placeOrder(orderId, newQuantity);
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return this.modifyOrderHelper.getOrderRules();
    }

    @Override
    public String getSubscriptionName() {
        return "AlraFenModifyOrderSubscription";
    }

    public AlraFenModifyOrderSubscription(BaseSubscription.SubscriptionKey subscriptionKey, OrderRulesResponse orderRules) {
        super(subscriptionKey);
        this.modifyOrderHelper = new OrderSubmitter(this, orderRules);
    }
}
