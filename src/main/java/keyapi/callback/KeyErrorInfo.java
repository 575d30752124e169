/*
 * Wraps a KeyCallbackError and fixes a label, a message and a final flag computed from it by three
 * subclass hooks; the code and description are read from the error on each call.
 */
package keyapi.callback;

import AlvoVik.KeyCallbackError;

public abstract class KeyErrorInfo {

	public final KeyCallbackError error;
	public final String label;
	public final String message;
	public final boolean finalFlag;

	public KeyErrorInfo(KeyCallbackError error) {
		this.error = error;
		// The hooks run inside this constructor, before the subclass's own fields are initialized,
		// so an override should rely only on its argument.
		label = computeLabel(error);
		message = computeMessage(error);
		finalFlag = computeFinal(error);
	}

	public abstract String computeLabel(KeyCallbackError error);

	public abstract String computeMessage(KeyCallbackError error);

	public abstract boolean computeFinal(KeyCallbackError error);

	public int getCode() {
		return error.getCode();
	}

	public String getDescription() {
		return error.getDescription();
	}

	public KeyCallbackError getError() {
		return error;
	}

	public String getLabel() {
		return label;
	}

	public String getMessage() {
		return message;
	}

	public boolean isFinal() {
		return finalFlag;
	}

	@Override
	public String toString() {
		return error.name() + "(" + error.getCode() + ", " + (finalFlag ? "isFinal" : "notFinal") + ") - " + error.getDescription();
	}
}
