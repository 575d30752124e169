/*
 * Binds the confirm and cancel buttons found in a custom view to the given texts and Runnables. A
 * null action hides its button with GONE and sets no listener, and an empty or null text keeps the
 * label from the layout.
 */
package atws.activity.base;

import app.logging.StringUtils;

import app.resources.ViewIds;

import android.view.View;
import android.widget.Button;

public class DialogButtons {
    public final Button confirmButton;
    public final Button cancelButton;

    public DialogButtons(View customView, CharSequence confirmText, final Runnable confirmAction, CharSequence cancelText,
            final Runnable cancelAction) {
        confirmButton = (Button) customView.findViewById(ViewIds.confirm_button);
        // findViewById returns null when the layout has no such button; the field then stays null
        // and the setup for that button is skipped.
        if (confirmButton != null) {
            if (StringUtils.isNotEmpty(confirmText)) {
                confirmButton.setText(confirmText);
            }
            // Visibility follows the action, so a button given text but no action is still hidden.
            confirmButton.setVisibility(confirmAction != null ? View.VISIBLE : View.GONE);
            if (confirmAction != null) {
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmAction.run();
                    }
                });
            }
        }
        cancelButton = (Button) customView.findViewById(ViewIds.cancel_button);
        if (cancelButton != null) {
            if (StringUtils.isNotEmpty(cancelText)) {
                cancelButton.setText(cancelText);
            }
            cancelButton.setVisibility(cancelAction != null ? View.VISIBLE : View.GONE);
            if (cancelAction != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAction.run();
                    }
                });
            }
        }
    }
}
