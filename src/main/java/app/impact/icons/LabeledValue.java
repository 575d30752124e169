/*
 * Pairs a Number with a String label, both final. toString prints the class name, the label in
 * brackets and the value, for example app.impact.icons.MarketDataField, [dynamic_field_18]: 18.
 */
package app.impact.icons;

public abstract class LabeledValue {
	public final String label;
    public final Number value;

    public LabeledValue(Number value, String label) {
        this.value = value;
        this.label = label;
    }
    public Number getValue() { return value; }

    @Override
    public String toString() {
        return String.format("%s, [%s]: %s", this.getClass().getName(), label, value);
    }
}
