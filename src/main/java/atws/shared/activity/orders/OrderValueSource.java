/*
 * Read and write access to one order value: label, symbol, display and numeric forms, hint,
 * default text and editability. The placeholder defaults to null.
 */
package atws.shared.activity.orders;

public interface OrderValueSource {
    String getLabel();

    Character getSymbol();

    String getDisplayValue();

    Long getCountValue();

    String getSubtitle();

    boolean isEditable();

    default String getPlaceholder() {
        return null;
    }

    String getHintText();

    void setText(String text);

    String getDefaultText();

    Number getNumericValue();
}
