/*
 * Drives one-sided quick order entry for one contract. It keeps a market-data subscription for the
 * conid, holds the last price, and turns an action code into one or more orders sent through
 * Control. Per-security-type settings come from the persisted rule list, and a default entry is
 * added when none matches. setRecordListener and bind must both run before subscribe or
 * subscribeAndRefresh do anything. handleAction checks the price, quantity and account, then
 * either posts a PendingOrderAction confirmation or calls performAction. performAction dispatches
 * codes 100 to 104 to builders that may attach child orders to a parent limit order under a shared
 * bracket id.
 */
package app.fenvenia;

import android.app.Activity;
import android.app.Dialog;

import account.Account;

import app.contracts.SecurityType;
import app.dialog3.ContractClarificationDialog;
import app.dialog3.TextMessageDialog;
import app.logging.StringUtils;
import records.OrderDraft;
import control.RecordListener;
import app.resources.StringIds;
import resources.ResourceUtils;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.orders.OrderPanel;
import atws.shared.app.WorkerSubsystem;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.ExchangeUtils;
import control.PriceRule;
import control.Record;

import java.util.ArrayList;

import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.CommonUtils2;

public class AlraFenSubscriptionLogic {

    public final OrderEntryCallback host;
    /**
     * Its positive button is labelled buy or sell according to side, and its negative button is
     * labelled cancel.
     */
    public final PendingOrderAction pendingAction;
    public final StateBoundSubscription activity;
    public final OrderRulesResponse orderRules;
    public final OrderRuleEntry orderRule;
    /**
     * Loaded from storage. findOrCreateRule may append to this list, and nothing in this class
     * writes it back.
     */
    public final ArrayList rules;
    public final String conid;
    /**
     * 'B' is buy. oppositeSide and applyOffset treat any other character as sell.
     */
    public final char side;
    public OrderDraft recordListener;
    public Account account;
    public final String exchange;
    /**
     * Chooses between the record fetched by key and the record fetched by conid, in bind, onResume
     * and unsubscribe.
     */
    public boolean subscribed;
    public final Record record;
    public SubscriptionProvider provider;
    /**
     * Stays -1.0 until setLastPrice is called. Every order built here uses it as its base price.
     */
    public double lastPrice = -1.0;

    public AlraFenSubscriptionLogic(StateBoundSubscription activity, OrderEntryCallback host, SecurityType secType,
                                       String conid, String exchange, char side, boolean subscribed, Record record, OrderRulesResponse orderRules) {
        this.host = host;
        this.activity = activity;
        pendingAction = new PendingOrderAction(side == 'B' ? StringIds.buy : StringIds.sell, StringIds.dialog_cancel);
        rules = OrderRuleEntry.loadRules();
        this.orderRules = orderRules;
        // Must run after rules and orderRules are assigned, because findOrCreateRule reads both.
        orderRule = findOrCreateRule(secType);
        this.conid = conid;
        this.exchange = exchange;
        this.side = side;
        this.subscribed = subscribed;
        this.record = record;
    }

    public Record getRecord() {
        return record;
    }

    public OrderDraft getRecordListener() {
        return recordListener;
    }

    public void setRecordListener(OrderDraft recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Acts only when Control's record for this key is stale and both recordListener and provider
     * are set. It then resubscribes with the DEFAULT exchange and posts a provider refresh to the
     * UI thread. Returns true only when it resubscribed.
     */
    public boolean subscribeAndRefresh() {
        if (OrderPanel.isRecordStale(Control.getInstance().getRecordByKey(getRecord().getKey()))) {
            if (!(recordListener == null || provider == null)) {
                Control.getInstance().subscribeRecord(conid, recordListener, ExchangeUtils.DEFAULT);
                BaseUIUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshProvider();
                    }
                });
                return true;
            }
        }
        return false;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    /**
     * Moves the listener from the conid record to the keyed subscription. Because the subscribed
     * flag is set, this can run at most once per instance.
     */
    public void subscribe() {
        if (!subscribed && recordListener != null && provider != null) {
            Control.getInstance().getRecordByConid(conid).unsubscribe(recordListener);
            subscribed = true;
            recordListener.setRecord(Control.getInstance().getRecordByKey(conid));
            subscribeAndRefresh();
        }
    }

    /**
     * Starts updates for the conid. In subscribed mode it refreshes a stale record; otherwise it
     * reattaches the listener to the conid record. unsubscribe undoes each branch.
     */
    public void onResume() {
        Control.getInstance().startUpdates(conid);
        if (subscribed) {
            subscribeAndRefresh();
        } else if (recordListener != null) {
            Control.getInstance().getRecordByConid(conid).subscribe(recordListener);
        }
        CommonUtils2.logWithFlag("AlraFenOrderEntrySubscription subscribed", true);
    }

    /**
     * With provider cleared, subscribe and subscribeAndRefresh do nothing until bind is called
     * again.
     */
    public void onDetach(Activity activity) {
        provider = null;
        if (recordListener != null) {
            recordListener.setProvider(null);
        }
    }

    /**
     * Mirrors onResume: it stops updates, then releases the keyed record or detaches the listener
     * from the conid record.
     */
    public void unsubscribe() {
        Control.getInstance().stopUpdates(conid);
        if (subscribed) {
            Control.getInstance().releaseRecord(conid);
        } else if (recordListener != null) {
            Control.getInstance().getRecordByConid(conid).unsubscribe(recordListener);
        }
        CommonUtils2.logWithFlag("AlraFenOrderEntrySubscription unsubscribed", true);
    }

    /**
     * An unrestricted account passes. A restricted one shows the error on the host's order panel
     * and returns false.
     */
    public boolean checkAccount() {
        if (!Account.isRestricted(account)) {
            return true;
        }
        host.getOrderPanel().showError(ResourceUtils.getString(StringIds.account_restricted));
        return false;
    }

    /**
     * Checks the value with the host's order rules, not the orderRules field; handleAction passes
     * the rule's minimum quantity here. On failure, the error text is formatted with the value and
     * the size rules.
     */
    public boolean validatePrice(Double price) {
        OrderRulesResponse response = host.getOrderRules();
        if (!response.isInvalidSize(price)) {
            return true;
        }
        String p = Double.toString(price);
        StringBuilder s = new StringBuilder();
        s.append(response.getSizeRules().toString());
        host.getOrderPanel().showError(ResourceUtils.formatString(StringIds.invalid_quantity, p, s.toString()));
        return false;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * A null provider or missing listener is only logged, and the call changes nothing. Otherwise
     * the listener is wired to the provider and pointed at the keyed or the conid record.
     */
    public void bind(SubscriptionProvider provider) {
        if (provider == null) {
            CommonUtils2.logError("AlraFenOrderEntrySubscriptionLogic.bind: provider is null");
        } else if (recordListener == null) {
            CommonUtils2.logError("AlraFenOrderEntrySubscriptionLogic.bind: recordListener is null");
        } else {
            this.provider = provider;
            recordListener.setProvider(provider);
            if (subscribed) {
                recordListener.setRecord(Control.getInstance().getRecordByKey(conid));
            } else {
                recordListener.setRecord(Control.getInstance().getRecordByConid(conid));
            }
        }
    }

    public OrderRuleEntry getOrderRule() {
        return orderRule;
    }

    public ArrayList getRules() {
        return rules;
    }

    /**
     * Quantity is always the rule's minimum quantity, time in force is DAY, the notes are "mBook"
     * and the owner comes from the record. With no account, both the account code and the
     * allocation key are null.
     */
    public final OrderItem buildOrder(OrderTypeToken orderTypeToken, char orderSide, double limitPrice, double auxPrice, String refId, String groupId) {
        Account account = this.account;
        String accountCode = account != null ? account.getAccountCode() : null;
        String conid = this.conid;
        Double quantity = this.orderRule.getMinQuantity();
        String exchange = this.exchange;
        String timeInForce = TimeInForce.DAY.getCode();
        Boolean noFlag = Boolean.FALSE;
        Account allocationAccount = this.account;
        OrderItem createOrder = OrderItem.createOrder(accountCode, conid, quantity, null, null, exchange, orderTypeToken, orderSide, limitPrice, auxPrice, refId, groupId, timeInForce, noFlag, null, null, noFlag, false, allocationAccount != null ? allocationAccount.getAllocationKey() : null);
        createOrder.setNotes("mBook");
        createOrder.setOwnerName(record.getOwner());
        return createOrder;
    }

    public OrderItem buildLimitOrder(OrderTypeToken orderTypeToken, String bracketId) {
        // lastPrice fills both the limit and the aux price slots, and the bracket id goes in as
        // refId.
        return buildOrder(orderTypeToken, side, lastPrice, lastPrice, bracketId, null);
    }

    /**
     * Works on the opposite side. Example for side 'B', lastPrice 100 and multiplier 2: limitPrice
     * = 98. With STOP_LIMIT and offset 0.5, stop = 97.5; for any other type, stop is 0. stop goes
     * into buildOrder's limitPrice parameter and limitPrice into auxPrice.
     */
    public final OrderItem buildAdjustedOrder(String bracketId) {
        char oppositeSide = oppositeSide();
        double gap = orderRule.getMultiplier();
        double limitPrice = applyOffset(side, lastPrice, gap);
        OrderTypeToken orderType = OrderTypeToken.fromCode(orderRule.getOrderType());
        double stop = orderType == OrderTypeToken.STOP_LIMIT ? applyOffset(side, limitPrice, orderRule.getOffset()) : 0.0;
        return buildOrder(orderType, oppositeSide, stop, limitPrice, null, bracketId);
    }

    /**
     * Negating the ratio moves the price the other way from buildAdjustedOrder. Example for side
     * 'B', lastPrice 100 and ratio 1.5: applyOffset('B', 100, -1.5) = 101.5, as a LIMIT order on
     * side 'S' with aux 0.
     */
    public final OrderItem buildRatioOrder(String bracketId) {
        char oppositeSide = oppositeSide();
        double limitPrice = applyOffset(side, lastPrice, -1.0 * orderRule.getRatio());
        return buildOrder(OrderTypeToken.LIMIT, oppositeSide, limitPrice, 0.0, null, bracketId);
    }

    /**
     * host.reset runs before the switch, so an unknown code still resets the host but places
     * nothing.
     */
    public final void performAction(int action) {
        host.reset();
        switch (action) {
            // Code 100 submits a single LIMIT order at lastPrice, and code 101 a single STOP order
            // at lastPrice.
            case 100:
                placeMarketOrder();
                return;
            case 101:
                placeLimitOrder();
                return;
            case 102:
                placeRatioOrder();
                return;
            case 103:
                placeBothOrders();
                return;
            case 104:
                placeOffsetOrder();
                return;
            default:
                return;
        }
    }

    public final char oppositeSide() {
        return side == 'B' ? 'S' : 'B';
    }

    /**
     * Linear search on the security type code. A new default entry is appended to rules, so later
     * lookups for the same type find it.
     */
    public final OrderRuleEntry findOrCreateRule(SecurityType secType) {
        for (Object item : rules) {
            OrderRuleEntry rule = (OrderRuleEntry) item;
            if (rule.getKey().equals(secType.getCode())) {
                return rule;
            }
        }
        OrderRuleEntry rule = new OrderRuleEntry(secType, orderRules);
        rules.add(rule);
        return rule;
    }

    public final void refreshProvider() {
        if (provider != null) {
            provider.refresh();
        }
    }

    /**
     * The provider is also the record listener's target. subscribeAndRefresh calls refresh on the
     * UI thread.
     */
    public interface SubscriptionProvider extends RecordListener {
        void refresh();
    }

    /**
     * Buy subtracts the offset and sell adds it. For example, ('S', 100, 2) gives 102, and a
     * negative offset reverses the direction.
     */
    public static double applyOffset(char side, double base, double offset) {
        double result;
        if (side == 'B') {
            result = base - offset;
        } else {
            result = base + offset;
        }
        return result;
    }

    /**
     * Only codes 102 to 104 have a note. Any other code gives "", so handleAction adds no extra
     * line.
     */
    public static String actionMessage(int i) {
        String s = "";
        switch (i) {
            case 102:
                return ResourceUtils.getString(StringIds.ratio_order_note);
            case 103:
                return ResourceUtils.getString(StringIds.bracket_order_note);
            case 104:
                return ResourceUtils.getString(StringIds.adjusted_order_note);
            default:
                return s;
        }
    }


    /**
     * Confirmation state for an order action. The positive button runs the stored action, and the
     * negative button calls host.onSubmit.
     */
    public class PendingOrderAction extends StateBoundSubscription.ButtonDialogState {
        public String alertText;
        public String infoText;
        public String label;
        public int action;

        public PendingOrderAction(int leftButtonLabelResId, int rightButtonLabelResId) {
            AlraFenSubscriptionLogic.this.activity.super(leftButtonLabelResId, rightButtonLabelResId, Integer.MAX_VALUE);
        }

        @Override
        public void onPositive() {
            performAction(action);
        }

        @Override
        public void onNegative() {
            host.onSubmit();
        }

        /**
         * The fields are set inside the posted task, before setup(), so getMessage and buildDialog
         * read the new values once the activity checks its states.
         */
        public void execute(final String message, final int action, final String alertText, final String infoText) {
            Runnable setupOrderAndRunTask;
            setupOrderAndRunTask = new Runnable() {
                @Override
                public void run() {
                    label = message;
                    PendingOrderAction.this.action = action;
                    PendingOrderAction.this.alertText = alertText;
                    PendingOrderAction.this.infoText = infoText;
                    setup();
                    activity.postCheckStates();
                }
            };
            WorkerSubsystem.getInstance().post(setupOrderAndRunTask);
        }

        @Override
        public String getMessage() {
            return label;
        }

        /**
         * A non-empty alertText wins over infoText. With neither, the base dialog is used.
         */
        @Override
        public Dialog buildDialog(Activity act, String question, int positiveLabelResId, int negativeLabelResId, int id, Runnable callback, Runnable cancelCallback, Runnable dismissCallback) {
            if (StringUtils.isNotEmpty(alertText)) {
                return new ContractClarificationDialog(act, question, positiveLabelResId, negativeLabelResId, id, callback, cancelCallback, dismissCallback, alertText);
            } else if (StringUtils.isNotEmpty(infoText)) {
                return new TextMessageDialog(act, question, positiveLabelResId, negativeLabelResId, id, callback, cancelCallback, dismissCallback, infoText);
            } else {
                return super.buildDialog(act, question, positiveLabelResId, negativeLabelResId, id, callback, cancelCallback, dismissCallback);
            }
        }
    }

    // Asks for confirmation when the record carries a notice or alert, or when confirmation is requested.
    public void handleAction(int action, boolean isConfirmed) {
        // Checks run in order: price through the host, then size, then account. && stops at the
        // first failure, so only one error is shown.
        Double quantity = orderRule.getMinQuantity();
        if (host.validatePrice(lastPrice) && validatePrice(quantity) && checkAccount()) {
            String alertText = record.getAlertText();
            if (StringUtils.isNotEmpty(record.getNotice()) || StringUtils.isNotEmpty(alertText) || isConfirmed) {
                String actionText = actionMessage(action);
                PriceRule priceRule = orderRules.getPriceRules();
                // The message is the side label, quantity, symbol@exchange, the limit price label
                // and lastPrice formatted by the price rule. The action note follows on a new line
                // when it is not empty.
                StringBuilder sb = new StringBuilder(BaseUIUtil.getSideLabel(side)).append(" ").append(
                        quantity).append(" ").append(
                        record.getSymbol()).append("@").append(
                        record.getExchange()).append(" ").append(
                        ResourceUtils.getString(StringIds.limit_price_label)).append(" ").append(
                        priceRule.toPrice(lastPrice).toString()).append((StringUtils.isNotEmpty(actionText) ? "\n" + actionText : ""));
                // Returning here skips performAction, so the order is placed only after the
                // positive button.
                pendingAction.execute(sb.toString(), action, alertText, BaseUIUtil.appendSuffixIfNeeded(record.getNotice(), record.getNoticeSuffix()));
                return;
            }
            performAction(action);
        }
    }

    public void placeMarketOrder() {
        Control.getInstance().submitOrder(buildLimitOrder(OrderTypeToken.LIMIT, null), host.getOrderPanel());
    }

    public void placeLimitOrder() {
        Control.getInstance().submitOrder(buildLimitOrder(OrderTypeToken.STOP, null), host.getOrderPanel());
    }

    public void placeBothOrders() {
        // The current time in milliseconds becomes the bracket id. The parent gets it as refId and
        // each child as groupId, and one submit sends the parent with its children.
        String bracketId = Long.toString(System.currentTimeMillis());
        OrderItem buy = buildLimitOrder(OrderTypeToken.LIMIT, bracketId);
        OrderItem sl = buildAdjustedOrder(bracketId);
        OrderItem pt = buildRatioOrder(bracketId);
        buy.addChild(sl);
        buy.addChild(pt);
        Control.getInstance().submitOrder(buy, host.getOrderPanel());
    }

    /**
     * Like placeBothOrders, but the parent gets only the adjusted child.
     */
    public void placeOffsetOrder() {
        String bracketId = Long.toString(System.currentTimeMillis());
        OrderItem buy = buildLimitOrder(OrderTypeToken.LIMIT, bracketId);
        OrderItem sl = buildAdjustedOrder(bracketId);
        buy.addChild(sl);
        Control.getInstance().submitOrder(buy, host.getOrderPanel());
    }

    /**
     * Like placeBothOrders, but the parent gets only the ratio child.
     */
    public void placeRatioOrder() {
        String bracketId = Long.toString(System.currentTimeMillis());
        OrderItem buy = buildLimitOrder(OrderTypeToken.LIMIT, bracketId);
        OrderItem pt = buildRatioOrder(bracketId);
        buy.addChild(pt);
        Control.getInstance().submitOrder(buy, host.getOrderPanel());
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }
}
