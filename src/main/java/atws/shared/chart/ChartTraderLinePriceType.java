package atws.shared.chart;

import app.xml.tags.AlertFieldIds;
import orders.OrderTypeToken;

/**
 * The price of the order being entered that a price line sets: the limit price or the stop
 * (trigger) price. Each names the order field it fills.
 */
public enum ChartTraderLinePriceType {
    LIMIT(OrderTypeToken.LIMIT, AlertFieldIds.LIMIT),
    STOP(OrderTypeToken.STOP, AlertFieldIds.PRICE_VALUE);

    public final OrderTypeToken token;
    public final AlertFieldIds.AlertFieldType<?> fieldId;

    ChartTraderLinePriceType(OrderTypeToken token, AlertFieldIds.AlertFieldType<?> fieldId) {
        this.token = token;
        this.fieldId = fieldId;
    }

    /** The name shown on the price selector, the one of the order type with this price. */
    public String description() {
        return token.getDisplayName();
    }

    public AlertFieldIds.AlertFieldType<?> fieldId() {
        return fieldId;
    }
}
