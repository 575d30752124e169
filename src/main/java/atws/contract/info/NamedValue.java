package atws.contract.info;

/**
 * Named value.
 * Name is fixed, value is display item which may be changed.
 */
public class NamedValue {

    /**
     * The name is fixed at construction. The value starts null when only a name is given.
     */
    public final String name;
    public String value;

    public NamedValue(String name) {
        this(name, null);
    }

    public NamedValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The code of the entry, which requests and stored states use as its key. */
    public String getKey() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns null when no value has been set.
        return value;
    }
}
