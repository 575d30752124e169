package orders;

/**
 * A kind of entry field of an order or alert form: its id and label.
 */
public class FieldType extends LabeledInt {

    public FieldType(int value, String label) {
        super(value, label);
    }
}
