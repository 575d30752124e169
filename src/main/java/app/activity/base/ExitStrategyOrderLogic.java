package app.activity.base;

import android.os.Bundle;

import atws.activity.orders.ExitStrategyActivity;
import atws.shared.activity.orders.AttachOrder;
import atws.shared.activity.orders.OrderEntryCallback;
import atws.shared.activity.orders.OrderParams;
import atws.shared.activity.orders.OrderPresentationLogic;

import control.Control;
import control.PriceRule;
import control.Record;

import java.util.Map;

import org.json.JSONObject;

import orders.OrderData;
import orders.OrderPresets;
import orders.OrderRequestCallback;
import orders.OrderRulesListener;
import orders.OrderRulesParams;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusRecord;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.BaseUtils;

/**
 * The order side of the exit strategy screen: it loads the order the exit orders are for (its
 * status stays subscribed while the screen is), and asks for the order rules and for the secondary
 * (attached bracket) rules, which go to the presentation's rules listener.
 */
public class ExitStrategyOrderLogic {

    private static final String PROFIT_TAKER_PRICE = "exit.strategy.profit.taker.price";
    private static final String STOP_LOSS_PRICE = "exit.strategy.stop.loss.price";

    private final ExitStrategyController m_controller;
    private final OrderPresentationLogic m_presentation;
    private Long m_orderId;
    private boolean m_awaitPermId;
    private OrderStatusRecord m_orderStatus;
    private boolean m_positionRulesRequested;
    private ExitStrategyActivity m_activity;

    public ExitStrategyOrderLogic(ExitStrategyController controller, OrderPresentationLogic presentation) {
        m_controller = controller;
        m_presentation = presentation;
    }

    /**
     * Subscribes the status of the order; each update with data makes the order anew from its
     * status record and reports it (onOrderLoaded) to the bound screen. A failure is reported as a
     * failed request.
     */
    public void loadOrder(long orderId, boolean awaitPermId) {
        unsubscribeOrder();
        m_orderId = orderId;
        m_awaitPermId = awaitPermId;
        final OrderStatusRecord status = new OrderStatusRecord(orderId);
        m_orderStatus = status;
        status.subscribeStatus(new OrderRequestCallback() {
            @Override
            public void onData(Map map, Long id, Long parentId, String accountCode, String source) {
                if (status.isDataReady()) {
                    m_presentation.setOrder(new OrderData.RulesOrderData(status, m_controller.getOrderRules()));
                    if (m_activity != null) {
                        m_presentation.callback().onOrderLoaded();
                    }
                }
            }

            @Override
            public void onDone() {
                BaseUtils.log("order status subscription ended: orderId=" + orderId, true);
            }

            @Override
            public void onEmpty() {
                m_presentation.callback().orderRequestFailed("no order with id " + orderId);
            }

            @Override
            public void onError(String reason) {
                m_presentation.callback().orderRequestFailed(reason);
            }
        }, awaitPermId, -1);
    }

    private void unsubscribeOrder() {
        if (m_orderStatus != null) {
            m_orderStatus.unsubscribe();
            m_orderStatus = null;
        }
    }

    /** The record of the contract the orders are for. */
    public Record orderRecord() {
        return m_presentation.record();
    }

    public OrderPresentationLogic orderHolder() {
        return m_presentation;
    }

    public void setCallback(OrderEntryCallback callback) {
        m_presentation.setCallback(callback);
    }

    /** The rules of an order on the record and side (for the loaded order, of that order). */
    public void requestOrderRules() {
        requestRules(OrderRulesType.INITIAL, null);
    }

    /** The rules of the exit orders attached to the loaded order, around its prices. */
    public void requestSecondaryRules(OrderData order, OrderRulesResponse rules) {
        PriceRule rule = rules.priceRule();
        OrderTypeToken orderType = OrderTypeToken.fromCode(order.orderType());
        OrderStatusRecord status = order.statusRecord();
        // a mid-price order is priced by its cap instead of a limit price
        String price = orderType == OrderTypeToken.MIDPRICE && status != null ? status.getPriceCap() : order.limitPriceText();
        Double cash = order.cashQuantity();
        requestRules(OrderRulesType.ATTACH_BRACKET, OrderPresets.buildSecondaryRulesRequest(rule, OrderRulesType.ATTACH_BRACKET, false,
                cash == null ? order.size() : null, cash, order.side(), orderType.getKey(), rule.parsePrice(price),
                rule.parsePrice(order.auxPriceText()), rule.parsePrice(order.auxPriceText()), order.trailingAmount(),
                order.trailingPercent(), TimeInForce.GTC.getCode(), false, order.account(), null, null, null));
    }

    /**
     * The rules of the exit orders of the position, around its price; asked once, and only when
     * the primary rules are there and the position has a price.
     */
    public void requestPositionSecondaryRules(OrderRulesResponse rules) {
        if (rules == null || m_positionRulesRequested) {
            return;
        }
        String preset = AttachOrder.getAttachPrice(orderRecord(), rules);
        if (preset == null || preset.isEmpty()) {
            return;
        }
        OrderParams params = m_controller.getOrderParams();
        Number size = params != null ? params.size() : null;
        requestRules(OrderRulesType.ATTACH_BRACKET, OrderPresets.buildSecondaryRulesRequest(rules.priceRule(), OrderRulesType.ATTACH_BRACKET,
                false, size != null ? size.doubleValue() : 0.0, null, null, OrderTypeToken.LIMIT.getKey(), preset, null, null, null, null,
                TimeInForce.GTC.getCode(), false, null, null, null, null));
        m_positionRulesRequested = true;
    }

    private void requestRules(final OrderRulesType type, JSONObject preset) {
        Record record = orderRecord();
        final OrderRulesListener listener = m_presentation.rulesListener();
        OrderRulesParams params = new OrderRulesParams(record.getConidEx(), m_presentation.side(), preset, null, null, m_orderId, null, null, null);
        Control.getInstance().requestOrderRules(params, new OrderRulesListener() {
            @Override
            public void onRules(OrderRulesResponse response) {
                response.setType(type);
                listener.onRules(response);
            }

            @Override
            public void onError(String reason) {
                listener.onError(reason);
            }
        });
    }

    /** Subscribes the status of the order again after an unsubscribe. */
    public void subscribe() {
        if (m_orderId != null && m_orderStatus == null) {
            loadOrder(m_orderId, m_awaitPermId);
        }
    }

    public void unsubscribe() {
        unsubscribeOrder();
    }

    public void resume() {
        subscribe();
    }

    public void pause() {
        unsubscribeOrder();
    }

    /** Another account: the rules (and the position's exit rules) are asked for again. */
    public void onAccountChanged() {
        m_positionRulesRequested = false;
        requestOrderRules();
    }

    /** Loads the order again and asks for its rules again. */
    public void refresh() {
        if (m_orderId != null) {
            loadOrder(m_orderId, m_awaitPermId);
        }
        requestOrderRules();
    }

    /** A screen bound after the order arrived gets it now. */
    public void bindActivity(ExitStrategyActivity activity) {
        m_activity = activity;
        if (m_presentation.order() != null) {
            m_presentation.callback().onOrderLoaded();
        }
    }

    public void unbindActivity(ExitStrategyActivity activity) {
        if (m_activity == activity) {
            m_activity = null;
        }
    }

    /** The prices typed for the exit orders. */
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putString(PROFIT_TAKER_PRICE, m_controller.profitTaker.priceEditor().text());
        state.putString(STOP_LOSS_PRICE, m_controller.stopLoss.priceEditor().text());
        return state;
    }

    public void restoreState(Bundle state) {
        if (state != null) {
            m_controller.profitTaker.priceEditor().setText(state.getString(PROFIT_TAKER_PRICE));
            m_controller.stopLoss.priceEditor().setText(state.getString(STOP_LOSS_PRICE));
        }
    }
}
