package app.orders.entry;

/**
 * An order entry field whose value can be read from text and shown as text.
 */
public interface OrderEntryValueSource {

    /** The value of the text, or null when the text is not a valid value. */
    Object parseValue2(String value);

    /** The value as the field shows it. */
    String getDisplayValue();

    /** The title of the field, or 0 for none. */
    int getTitleResId();
}
