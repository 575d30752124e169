package atws.lorvavia;

import atws.app.R;

import ibkeytext.DisplayText;

import resources.StringResources;

/**
 * The outcome of checking a value the user typed (a PIN, a user name, a password, a challenge,
 * an amount): NO_TEXT when it is valid (it renders as null), else the message to show beside the
 * field.
 */
public enum LorvaViaPresetText implements DisplayText {
    NO_TEXT(0),
    EMPTY(R.string.LORVAVIA_PRESET_EMPTY),
    PIN_TOO_SHORT(R.string.LORVAVIA_PRESET_PIN_TOO_SHORT),
    PIN_TOO_LONG(R.string.LORVAVIA_PRESET_PIN_TOO_LONG),
    PIN_MISMATCH(R.string.LORVAVIA_PRESET_PIN_MISMATCH),
    /**
     * The repeated PIN does not match the new one.
     */
    PRESET_6(R.string.LORVAVIA_PRESET_PIN_MISMATCH),
    /**
     * The new PIN is the current one.
     */
    PRESET_7(R.string.LORVAVIA_PRESET_PIN_UNCHANGED),
    INVALID_CHARACTERS(R.string.LORVAVIA_PRESET_INVALID_CHARACTERS),
    INVALID_CHALLENGE(R.string.LORVAVIA_PRESET_INVALID_CHALLENGE),
    /**
     * An amount that is not a number.
     */
    INVALID_AMOUNT(R.string.LORVAVIA_PRESET_INVALID_AMOUNT),
    /**
     * An amount of zero or less.
     */
    AMOUNT_NOT_POSITIVE(R.string.LORVAVIA_PRESET_AMOUNT_NOT_POSITIVE);

    private final int textId;

    LorvaViaPresetText(int textId) {
        this.textId = textId;
    }

    @Override
    public String render() {
        return textId == 0 ? null : StringResources.getString(textId);
    }
}
