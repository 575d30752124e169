package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * An alert dialog (dialogId names it for the caller) whose message comes from a string resource and whose two
 * buttons run the given actions after the dialog closes.
 */
public class TwsAlertDialog extends AlertDialog {

    public TwsAlertDialog(Context context, int dialogId, boolean cancelable, boolean cancelOnTouchOutside) {
        super(context);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    public void setMessageResource(int messageRes) {
        setMessage(getContext().getString(messageRes));
    }

    public void setPositiveAction(String text, Runnable action) {
        setButton(BUTTON_POSITIVE, text, (dialog, which) -> action.run());
    }

    public void setNegativeAction(String text, Runnable action) {
        setButton(BUTTON_NEGATIVE, text, (dialog, which) -> action.run());
    }
}
