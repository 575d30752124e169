package align;

/**
 * How a column lines up and colours its values: the plain side alignments, and the kinds of
 * values (prices, decimals, symbols, text) that decide a column's rule.
 */
public enum Alignment {
    DEFAULT,
    STANDARD,
    START,
    END,
    LEFT,
    RIGHT,
    CENTER,
    VALUE,
    DECIMAL,
    PRICE,
    SYMBOL,
    TEXT
}
