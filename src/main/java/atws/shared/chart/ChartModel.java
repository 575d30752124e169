package atws.shared.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import atws.shared.activity.orders.OrderParams;
import orders.OrderData;
import orders.OrderRulesResponse;

/**
 * What the exit strategy chart draws besides the price series: the order, its rules and the price
 * lines of the profit taker and the stop loss. These decide the chart's price range, so a change
 * of any of them is remembered until the owner asks whether the range changed.
 */
public class ChartModel {

    /** The probabilities of the exit prices are asked for this far (one day, in milliseconds) ahead. */
    public static final long PROBABILITY_TIME_OFFSET = 24L * 60 * 60 * 1000;

    public OrderData order;
    public OrderRulesResponse orderRules;
    public OrderParams orderParams;
    public final List priceLines = new ArrayList();
    public boolean priceRangeChanged;

    public void setOrder(OrderData order) {
        if (!Objects.equals(this.order, order)) {
            this.order = order;
            priceRangeChanged = true;
        }
    }

    public void setOrderRules(OrderRulesResponse orderRules) {
        if (!Objects.equals(this.orderRules, orderRules)) {
            this.orderRules = orderRules;
            priceRangeChanged = true;
        }
    }

    public void setPriceLines(List lines, OrderParams params) {
        if (!priceLines.equals(lines) || !Objects.equals(orderParams, params)) {
            priceLines.clear();
            priceLines.addAll(lines);
            orderParams = params;
            priceRangeChanged = true;
        }
    }

    /**
     * True once after a change of the order, the rules or the price lines.
     */
    public boolean isPriceRangeChanged() {
        boolean changed = priceRangeChanged;
        priceRangeChanged = false;
        return changed;
    }
}
