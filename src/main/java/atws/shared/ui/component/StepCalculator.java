package atws.shared.ui.component;

import java.math.BigDecimal;

/**
 * Steps a value up or down in decimal arithmetic, so 0.1 + 0.2 gives 0.3, and keeps the result in
 * the allowed range.
 */
public class StepCalculator {

    public static double addClamped(double value, double step, boolean allowNegative, boolean allowZero) {
        return clamp(BigDecimal.valueOf(value).add(BigDecimal.valueOf(step)), step, allowNegative, allowZero);
    }

    public static double subtractClamped(double value, double step, boolean allowNegative, boolean allowZero) {
        return clamp(BigDecimal.valueOf(value).subtract(BigDecimal.valueOf(step)), step, allowNegative, allowZero);
    }

    /**
     * Without negatives a result below zero becomes zero; without zero a zero result becomes one
     * step.
     */
    private static double clamp(BigDecimal result, double step, boolean allowNegative, boolean allowZero) {
        double value = result.doubleValue();
        if (!allowNegative && value < 0) {
            value = 0;
        }
        if (!allowZero && value == 0) {
            value = Math.abs(step);
        }
        return value;
    }
}
