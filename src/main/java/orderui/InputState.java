package orderui;

/**
 * Where the input of an order field stands, as the order keypad sees it.
 */
public enum InputState {
    /** The field is not being edited. */
    IDLE,
    /** The user is typing into the field. */
    EDITING,
    /** The typed value is not accepted. */
    INVALID
}
