/*
 * Narrows LabeledValue to Integer values, and MarketDataField builds on it.
 */
package app.impact.icons;

public abstract class IntLabeledValue extends LabeledValue {
    public IntLabeledValue(Integer value, String label) {
        super(value, label);
    }
}
