package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog that shows why a trade request failed; the text is set again each time it is shown.
 */
public class TradeResult extends AlertDialog {

    public TradeResult(Context context) {
        super(context);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> dismiss());
    }

    public void showErrorMessage(String message) {
        setMessage(message);
    }
}
