package atws.shared.activity.orders;

import control.Record;

import orders.OrderData;
import orders.OrderRulesListener;

/**
 * What an order logic presents its screen: the contract's record, the side, the order it works on,
 * and where the rules and the order flow are reported (the rules listener and the screen callback).
 */
public class OrderPresentationLogic {

    private final BaseOrderSubscription m_subscription;
    private final OrderRulesListener m_rulesListener;
    private OrderEntryCallback m_callback;
    private Record m_record;
    private char m_side;
    private OrderData m_order;

    public OrderPresentationLogic(BaseOrderSubscription subscription, OrderRulesListener rulesListener, OrderEntryCallback callback) {
        m_subscription = subscription;
        m_rulesListener = rulesListener;
        m_callback = callback;
    }

    public OrderPresentationLogic setRecord(Record record) {
        m_record = record;
        return this;
    }

    public OrderPresentationLogic setSide(char side) {
        m_side = side;
        return this;
    }

    public OrderRulesListener rulesListener() {
        return m_rulesListener;
    }

    public OrderEntryCallback callback() {
        return m_callback;
    }

    public void setCallback(OrderEntryCallback callback) {
        m_callback = callback;
    }

    public Record record() {
        return m_record;
    }

    public char side() {
        return m_side;
    }

    /** The order loaded for the screen; null until it arrives. */
    public OrderData order() {
        return m_order;
    }

    public void setOrder(OrderData order) {
        m_order = order;
    }
}
