package atws.shared.chart;

/**
 * What a chart trader line stands for: a working order, an order attached to the main order (the
 * exit strategy's profit taker or stop loss), several orders drawn as one, or a price of the order
 * being entered.
 */
public enum ChartTraderLineType {
    order,
    attach_order,
    orders_group,
    price
}
