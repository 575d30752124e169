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

    /** The key the field's value is saved under, null for a field that is not saved. */
    String getText2();

    void setText2(String key);

    /** The value the field falls back to when nothing is saved. */
    Object getData();

    void setData(Object defaultValue);

    void setValue(Object value);

    /** Brings the field's state in line with the fields it depends on. */
    void onUpdate();

    /** Releases what the field holds open (its dialog). */
    void destroy();
}
