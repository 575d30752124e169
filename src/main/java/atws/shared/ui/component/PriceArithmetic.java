package atws.shared.ui.component;

import app.logging.StringUtils;

import atws.shared.activity.orders.OrderParamItem;

import control.FractionalPrice;
import control.PriceRule;

import java.math.BigDecimal;

import utils.CommonUtils2;

public abstract class PriceArithmetic {
    /**
     * BigDecimal avoids binary rounding in the subtraction. For example, 0.3 - 0.1 gives 0.2, not
     * 0.19999999999999998. The step is also passed to clampPrice. A null rule falls back to
     * a decimal rule.
     */
    public static FractionalPrice subtractPrice(double price, PriceRule pricerule, double step, Double floor)
    {
        if(pricerule == null)
            pricerule = PriceRule.newDecimalRule();
        return pricerule.toPrice(clampPrice(BigDecimal.valueOf(price).subtract(BigDecimal.valueOf(step)).doubleValue(), pricerule, step, floor));
    }

    public static FractionalPrice addPrice(double price, PriceRule pricerule, double step, Double floor)
    {
        if(pricerule == null)
            pricerule = PriceRule.newDecimalRule();
        return pricerule.toPrice(clampPrice(BigDecimal.valueOf(price).add(BigDecimal.valueOf(step)).doubleValue(), pricerule, step, floor));
    }

    public static FractionalPrice increment(double price, PriceRule pricerule, double step, Double floor) {
        return addPrice(price, pricerule, step, floor);
    }

    public static FractionalPrice decrement(double price, PriceRule pricerule, double step, Double floor) {
        return subtractPrice(price, pricerule, step, floor);
    }

    /**
     * Empty input is treated as "0.0" unless flag or flag1 is set. The result is null when the
     * text cannot be parsed.
     */
    public static FractionalPrice parsePrice(String s, boolean flag, boolean flag1, boolean flag2, PriceRule pricerule)
    {
        String trimmed = OrderParamItem.trimOrEmpty(s);
        if(StringUtils.isEmpty(trimmed) && !flag && !flag1)
            trimmed = String.valueOf(0.0D);
        if(StringUtils.isNotEmpty(trimmed)) {
            if(PriceRule.isNoneLabel(trimmed))
                return pricerule.toPriceOrNull(PriceRule.minValue);
            if(CommonUtils2.equalsIgnoreCase(s, " "))
                return pricerule.toPriceOrNull(PriceRule.maxValue);
            try {
                return pricerule.parse(trimmed);
            }
            catch(NumberFormatException ignored) {
            }
        } else if (flag2) {
            return pricerule.toPriceOrNull(PriceRule.minValue);
        } else if (flag1) {
            return pricerule.toPriceOrNull(PriceRule.maxValue);
        }
        return null;
    }

    /**
     * A null or fractional rule returns price unchanged. An adjustable rule clamps price to [0, MAX_VALUE
     * - step]. Any other rule uses floor as the lower limit, or step when floor is null. Any
     * non-fractional rule needs a non-null step.
     */
    public static double clampPrice(double price, PriceRule pricerule, Double step, Double floor)
    {
        if(pricerule == null || pricerule.isFractional())
            return price;
        if(pricerule.isAdjustable())
            return Math.min(Double.MAX_VALUE - step.doubleValue(), Math.max(price, 0D));
        else
            return Math.min(Double.MAX_VALUE - step.doubleValue(), Math.max(price, floor!=null ? floor.doubleValue() : step));
    }
}
