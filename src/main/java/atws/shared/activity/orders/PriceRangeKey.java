/*
 * A map key made of symbol, value and exchange. Symbol and exchange compare as text, with null
 * treated as empty. Values compare numerically through matchesValue. The hash uses only symbol and
 * exchange, so keys that are equal always share a hash.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

public class PriceRangeKey {
    public final String symbol;
    public final String value;
    public final String exchange;

    public PriceRangeKey(String symbol, String value, String exchange) {
        this.symbol = symbol;
        this.value = value;
        this.exchange = exchange;
    }

    // numeric values are compared by value, otherwise both have to be empty
    public final boolean matchesValue(final String firstValue, final String secondValue) {
        if (StringUtils.isNotEmpty(firstValue) && StringUtils.isNotEmpty(secondValue)) {
            try {
                // For example, "1.50" and "1.5" both parse to 1.5 and match. Two identical
                // non-numeric strings, such as "x" and "x", throw and so never match.
                return Double.parseDouble(firstValue) == Double.parseDouble(secondValue);
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            // Reached when at least one side is empty: both empty match, but "1.5" against null
            // does not.
            return StringUtils.isEmpty(firstValue) && StringUtils.isEmpty(secondValue);
        }
    }

    public String getValue() {
        return value;
    }

    public String getExchange() {
        return exchange;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PriceRangeKey) {
            PriceRangeKey other = (PriceRangeKey) o;
            // Null and empty symbols or exchanges count as the same, consistent with hashCode.
            return StringUtils.nullToEmpty(symbol).equals(StringUtils.nullToEmpty(other.getSymbol())) &&
                    StringUtils.nullToEmpty(exchange).equals(StringUtils.nullToEmpty(other.getExchange())) &&
                    matchesValue(value, other.getValue());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The value is left out, since equal keys may hold it in different forms such as "1.50" and "1.5".
        return 31 * StringUtils.nullToEmpty(symbol).hashCode() + StringUtils.nullToEmpty(exchange).hashCode();
    }
}
