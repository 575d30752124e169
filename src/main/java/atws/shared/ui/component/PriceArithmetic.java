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
     * 0.19999999999999998. d1 is also passed to clampPrice as the step. A null rule falls back to
     * a decimal rule.
     */
    public static FractionalPrice subtractPrice(double d, PriceRule pricerule, double d1, Double double1)
    {
        if(pricerule == null)
            pricerule = PriceRule.newDecimalRule();
        return pricerule.toPrice(clampPrice(BigDecimal.valueOf(d).subtract(BigDecimal.valueOf(d1)).doubleValue(), pricerule, d1, double1));
    }

    public static FractionalPrice addPrice(double d, PriceRule pricerule, double d1, Double double1)
    {
        if(pricerule == null)
            pricerule = PriceRule.newDecimalRule();
        return pricerule.toPrice(clampPrice(BigDecimal.valueOf(d).add(BigDecimal.valueOf(d1)).doubleValue(), pricerule, d1, double1));
    }

    public static FractionalPrice increment(double d, PriceRule pricerule, double d1, Double double1) {
        return addPrice(d, pricerule, d1, double1);
    }

    public static FractionalPrice decrement(double d, PriceRule pricerule, double d1, Double double1) {
        return subtractPrice(d, pricerule, d1, double1);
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
     * A null or fractional rule returns d unchanged. An adjustable rule clamps d to [0, MAX_VALUE
     * - double1]. Any other rule uses double2 as the floor, or double1 when double2 is null. Any
     * non-fractional rule needs a non-null double1.
     */
    public static double clampPrice(double d, PriceRule pricerule, Double double1, Double double2)
    {
        if(pricerule == null || pricerule.isFractional())
            return d;
        if(pricerule.isAdjustable())
            return Math.min(Double.MAX_VALUE - double1.doubleValue(), Math.max(d, 0D));
        else
            return Math.min(Double.MAX_VALUE - double1.doubleValue(), Math.max(d, double2!=null ? double2.doubleValue() : double1));
    }
}
