package studies;

import java.math.BigDecimal;

import app.studies.PriceFormatter;

/**
 * Makes the points of a chart line: a position on the time axis and a scaled value, which the point
 * formats with the series' price rule, or as a plain decimal without one.
 */
public final class PointFactory {

    private PointFactory() {
    }

    public static PriceFormatter createForLine(long position, long value, PriceFormatter rule) {
        return new LinePoint(position, value, rule);
    }

    /**
     * A point of a line; format(value, multiplier) formats any value in the point's way.
     */
    public static final class LinePoint implements PriceFormatter {
        public final long position;
        public final long value;
        private final PriceFormatter m_rule;

        LinePoint(long position, long value, PriceFormatter rule) {
            this.position = position;
            this.value = value;
            m_rule = rule;
        }

        @Override
        public String format(long value, long multiplier) {
            if (m_rule != null) {
                return m_rule.format(value, multiplier);
            }
            if (multiplier <= 1) {
                return Long.toString(value);
            }
            return BigDecimal.valueOf(value).divide(BigDecimal.valueOf(multiplier)).stripTrailingZeros().toPlainString();
        }

        @Override
        public String toString() {
            return position + ":" + value;
        }
    }
}
