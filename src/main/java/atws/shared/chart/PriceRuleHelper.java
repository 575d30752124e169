package atws.shared.chart;

import control.PriceRule;

/**
 * Writes chart prices the way the contract's price rule shows them, for the order fields that a
 * chart line fills in.
 */
public class PriceRuleHelper {

    public final PriceRule priceRule;

    public PriceRuleHelper(PriceRule priceRule) {
        this.priceRule = priceRule;
    }

    /**
     * Without a rule the price is written as a plain decimal.
     */
    public String formatPrice(double price) {
        if (priceRule == null) {
            return Double.toString(price);
        }
        return priceRule.toPrice(price).format(false);
    }
}
