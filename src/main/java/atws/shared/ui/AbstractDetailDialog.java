/*
 * Shows a prompt's HTML text in a titled button dialog whose buttons come from the prompt's option
 * list. Choosing a button first runs the subclass's onSubmitted hook, then sends a new prompt
 * through Control that carries the original request id and the chosen value.
 */
package atws.shared.ui;

import app.contracts.PromptRequest;
import app.dialog3.ButtonMessageDialog;
import app.resources.StringIds;
import resources.StringResources;

import android.app.Activity;

import atws.shared.util.BaseUIUtil;

import control.Control;

/**
 * Handles the Detail(info) dialogs.
 */
public abstract class AbstractDetailDialog extends ButtonMessageDialog {

    public AbstractDetailDialog(final Activity activity, int weight, final PromptRequest request, boolean cancelable) {
        super(activity, weight, request.getMessageId(), request.hasOptions(), cancelable);
        setMessageSpanned(BaseUIUtil.htmlToSpanned(request.getText()));
        setTitle(StringResources.getString(StringIds.detailsTitle));
        populateButtons(request.getOptionList(), null, null, new SelectionListener() {
            @Override
            public void onSelected(String selectedValue) {
                onSubmitted(activity);
                // Runs after onSubmitted, so the subclass hook finishes before the reply is sent.
                sendMessage(request, selectedValue);
            }
        });
    }

    public abstract void onSubmitted(Activity activity);

    public void sendMessage(PromptRequest request, String selectedValue) {
        Control.getInstance().sendMessage(new PromptRequest(request.getRequestId(), selectedValue), null);
    }
}
