package atws.shared.chart;

import android.content.Context;
import android.view.MotionEvent;

import control.TradeAction;
import orders.OrderRecord;

/**
 * Turns the release of a chart trader line into an order edit: an order line opens its order at
 * the price it was dropped at, a price line opens a new order at its price.
 */
public abstract class ChartTraderLineHandler {

    /**
     * Receives the order edit a line asks for. For a new order the order and its id are null and
     * the side is unknown.
     */
    public interface OrderLineCallback {
        void onOrderLineChanged(Double price, OrderRecord order, Long orderId, TradeAction side);

        Context getContext();
    }

    /**
     * Acts when the finger leaves the line; other events of the gesture only move it. The chart is
     * redrawn so the line shows where it was left.
     */
    public static void handleTouch(OrderLineCallback callback, ChartTraderLine line, MotionEvent event, ChartView chartView) {
        if (line == null || event == null || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return;
        }
        if (line.getType() == ChartTraderLineType.orders_group || callback.getContext() == null) {
            return;
        }
        OrderRecord order = line.s();
        Long orderId = order != null ? order.getOrderId() : null;
        TradeAction side = TradeAction.UNKNOWN;
        if (order != null && order.getMarketChar() != null) {
            side = TradeAction.fromCode(order.getMarketChar());
        }
        callback.onOrderLineChanged(line.getPriceOrChanged(), order, orderId, side);
        if (chartView != null) {
            chartView.invalidate();
        }
    }
}
