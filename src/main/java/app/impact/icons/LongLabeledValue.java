/*
 * Narrows LabeledValue to long values, which are boxed to Long when stored.
 */
package app.impact.icons;

public abstract class LongLabeledValue extends LabeledValue {
    public LongLabeledValue(long value, String label) {
        super(value, label);
    }
}
