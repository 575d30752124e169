package utils;

public class LabeledValue {
    public String name;
    public String value;
    public boolean enabled;

    public LabeledValue(String name) {
        this(name, null, false);
    }

    public LabeledValue(String name, String value) {
        this(name, value, false);
    }

    public LabeledValue(String name, String value, boolean enabled) {
        this.name = name;
        this.value = value;
        this.enabled = enabled;
    }

    public String getValue() {
        return value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    /**
     * The text shown for the value (the name).
     */
    public String getLabel() {
        return name;
    }

    /**
     * The value as the key it is stored and matched by.
     */
    public String getKey() {
        return value;
    }
}
