/*
 * Declares a single-method check that accepts or rejects an input string, plus a holder pairing a
 * dialog with its edit text.
 */
package atws.shared.util;

import android.app.Dialog;
import android.widget.EditText;

@FunctionalInterface
public interface InputValidator {
    boolean validate(String inputString);

    /**
     * Both references are fixed at construction.
     */
    class DialogEditTextHolder {
        public final Dialog dialog;
        public final EditText editText;

        public DialogEditTextHolder(Dialog dialog, EditText editText) {
            this.dialog = dialog;
            this.editText = editText;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public EditText getEditText() {
            return editText;
        }
    }
}
