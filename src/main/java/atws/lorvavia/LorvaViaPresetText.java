package atws.lorvavia;

import keyapi.callback.RenderedValue;

/**
 * The outcome of checking a value the user typed (a PIN, a user name, a password, a challenge):
 * NO_TEXT when it is valid (it renders as null), else the message to show beside the field.
 */
public enum LorvaViaPresetText implements RenderedValue {
    NO_TEXT(null),
    EMPTY("This field is required"),
    PIN_TOO_SHORT("The PIN must have at least 4 characters"),
    PIN_TOO_LONG("The PIN must have at most 16 characters"),
    PIN_MISMATCH("The PINs do not match"),
    /**
     * The repeated PIN does not match the new one.
     */
    PRESET_6("The PINs do not match"),
    /**
     * The new PIN is the current one.
     */
    PRESET_7("The new PIN must differ from the current PIN"),
    INVALID_CHARACTERS("Only letters, digits and . _ - @ are allowed"),
    INVALID_CHALLENGE("The challenge must be 4 to 16 digits");

    private final String text;

    LorvaViaPresetText(String text) {
        this.text = text;
    }

    @Override
    public String render() {
        return text;
    }
}
