package app.studies;

/**
 * Formats a scaled price: value divided by multiplier, as the instrument shows its prices.
 */
public interface PriceFormatter {
    String format(long value, long multiplier);
}
