/*
 * Delegates nearly all order-entry state (price, account, record, template, rules, order rule) to
 * one AlraFenSubscriptionLogic built in the constructor, while this class adapts lifecycle
 * callbacks to it. onAttach, onResume and onActivityBind cast the activity and forward to
 * attachToActivity, bindActivity and unbindActivity, each of which combines a superclass call with
 * a call on the logic object. subscribe runs the superclass first and then resumes the logic, and
 * unsubscribe undoes them in the reverse order. createOrderRequest builds a limit order whose id
 * comes from the current time.
 */
package app.alrafen;

import account.Account;

import app.fenvenia.AlraFenSubscriptionLogic;
import app.fenvenia.OrderEntryCallback;
import app.fenvenia.OrderRuleEntry;
import app.contracts.SecurityType;
import records.OrderDraft;

import android.app.Activity;

import atws.activity.alrafen.AlraFenOrderEntryActivity;
import atws.shared.activity.base.BaseSubscription;

import control.Record;

import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

/**
 * Order-entry subscription for the book trader screen. It hands its state to a
 * AlraFenSubscriptionLogic and passes itself as both of that object's first two arguments.
 */
public class AlraFenOrderEntrySubscription extends AlraFenBaseSubscription implements OrderEntryCallback {

    /**
     * Holds all order state for this subscription; being final, it is created once in the
     * constructor, and every getter and setter below reads or writes through it.
     */
    public final AlraFenSubscriptionLogic orderEntry;

    public AlraFenOrderEntrySubscription(BaseSubscription.SubscriptionKey key,
                                            SecurityType secType,
                                            String conid,
                                            String exchange,
                                            char side,
                                            boolean canShort,
                                            Record record,
                                            OrderRulesResponse rules) {
        super(key);
        // super(key) has already run, so the base part of this subscription is set up before the
        // logic object receives the reference to it.
        orderEntry = new AlraFenSubscriptionLogic(
                this,
                this,
                secType,
                conid,
                exchange,
                side,
                canShort,
                record,
                rules);
    }

    public void setPrice(double price) {
        orderEntry.setLastPrice(price);
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the activity is not a AlraFenOrderEntryActivity. The
        // same cast applies in onResume and onActivityBind.
        attachToActivity((AlraFenOrderEntryActivity) activity);
    }

    @Override
    public OrderItem createOrderRequest() {
        // The id is the current time in milliseconds as decimal text, e.g. 123456 becomes
        // "123456"; two calls in the same millisecond produce the same id.
        String orderId = Long.toString(System.currentTimeMillis());
        // The type is fixed to LIMIT here, whatever stop type the view has selected.
        return orderEntry.buildLimitOrder(OrderTypeToken.LIMIT, orderId);
    }

    @Override
    public Record getRecord() {
        return orderEntry.getRecord();
    }

    @Override
    public boolean needsConfirmation() {
        // Fixed at true, so every order from this subscription is reported as needing
        // confirmation.
        return true;
    }

    public double getPrice() {
        return orderEntry.getLastPrice();
    }

    @Override
    public void onResume(Activity activity) {
        bindActivity((AlraFenOrderEntryActivity) activity);
    }

    @Override
    public void onActivityBind(Activity activity) {
        unbindActivity((AlraFenOrderEntryActivity) activity);
    }

    @Override
    public void subscribe() {
        // Superclass first, then the logic; unsubscribe tears down the logic before calling the
        // superclass.
        super.subscribe();
        orderEntry.onResume();
    }

    public void setAccount(Account account) {
        orderEntry.setAccount(account);
    }

    public void attachToActivity(AlraFenOrderEntryActivity activity) {
        // A null activity skips only the presenter reset; the rules are still saved and
        // super.onAttach still receives the null.
        if (activity != null)
            activity.resetPresenter();
        // The rules are saved through the static OrderRuleEntry.saveRules before the superclass
        // attach runs.
        OrderRuleEntry.saveRules(orderEntry.getRules());
        super.onAttach(activity);
    }

    @Override
    public void unsubscribe() {
        orderEntry.unsubscribe();
        super.unsubscribe();
    }

    public OrderRuleEntry getOrder2() {
        return orderEntry.getOrderRule();
    }

    public void setOrderOption(int i, boolean b) {
        orderEntry.handleAction(i, b);
    }

    public void bindActivity(AlraFenOrderEntryActivity activity) {
        // The logic is bound before super.onResume, while unbindActivity calls the superclass
        // first and then binds the logic to the same activity.
        orderEntry.bind(activity);
        super.onResume(activity);
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return orderEntry.getOrderRules();
    }

    public void unbindActivity(AlraFenOrderEntryActivity activity) {
        super.onActivityBind(activity);
        orderEntry.bind(activity);
    }

    public OrderDraft getTemplate() {
        return orderEntry.getRecordListener();
    }

    public void setTemplate(OrderDraft record) {
        orderEntry.setRecordListener(record);
    }

    /**
     * Off: the template stops following the record (while it is replaced); on: the current
     * template follows the record again.
     */
    public void setNotificationsEnabled(boolean enabled) {
        // When either the template or the record is missing, the call does nothing, for both
        // enabled and disabled.
        OrderDraft template = getTemplate();
        Record record = getRecord();
        if (template == null || record == null) {
            return;
        }
        if (enabled) {
            template.attachRecord(record);
        } else {
            record.unsubscribe(template);
        }
    }

    public boolean isModified() {
        return orderEntry.subscribeAndRefresh();

    }

    public void reset2() {
        orderEntry.subscribe();
    }

    @Override
    public String getSubscriptionName() {
        // A fixed literal, the same for every instance, whatever key it was built with.
        return "AlraFenOrderEntrySubscription";
    }

    @Override
    public Account getAccount() {
        return orderEntry.getAccount();
    }
}
