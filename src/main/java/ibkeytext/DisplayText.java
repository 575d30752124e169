package ibkeytext;

import keyapi.callback.RenderedValue;

/**
 * The outcome of checking a value the user typed, as a text to show beside the field: none (a
 * null text) when the value is valid.
 */
public interface DisplayText extends RenderedValue {
}
