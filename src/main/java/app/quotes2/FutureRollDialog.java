/*
 * Shows queued prompt requests one at a time as dialog id 60. create builds a dialog for the
 * request at the head of the RequestQueue, and onSubmitted dequeues it, removes dialog 60 and,
 * when dequeue reports more, shows dialog 60 again for the next one. The details link and a
 * link-capable message view both get the submit action as their pre-click action.
 */
package app.quotes2;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import atws.shared.ui.AbstractDetailDialog;
import atws.shared.ui.component.LinkTextView;
import app.contracts.PromptRequest;
import app.impact.icons.RequestQueue;
import utils.CommonUtils2;

public class FutureRollDialog extends AbstractDetailDialog {
    public FutureRollDialog(final Activity activity, PromptRequest promptRequest) {
        super(activity, 60, promptRequest, false);
        Runnable submitAction = new Runnable() {
            @Override
            public void run() {
                FutureRollDialog.this.onSubmitted(FutureRollDialog.this.getOwnerActivity());
            }
        };
        LinkTextView detailsLink = getLinkTextView();
        if (detailsLink != null) {
            detailsLink.setPreClickAction(submitAction, false);
        }
        TextView textView = this.messageView;
        if (textView instanceof LinkTextView) {
            ((LinkTextView) textView).setPreClickAction(submitAction, false);
        }
    }

    public static Dialog create(Activity activity) {
        CommonUtils2.logDebug("FutureRollDialog.create() activity=" + activity);
        PromptRequest peek = RequestQueue.getInstance().peek();
        // With an empty queue no dialog is built and the caller receives null.
        if (peek == null) {
            CommonUtils2.logError("Prompt Message is null");
            return null;
        }
        FutureRollDialog futureRollDialog = new FutureRollDialog(activity, peek);
        return futureRollDialog;
    }

    @Override
    public void onSubmitted(final Activity activity) {
        boolean dequeue = RequestQueue.getInstance().dequeue();
        CommonUtils2.logDebug("FutureRollDialog.onFutRollOk() haveMore=" + dequeue);
        activity.removeDialog(60);
        // showDialog is posted to the decor view instead of run inline, so it happens after
        // removeDialog and this call have returned.
        if (dequeue) {
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils2.logDebug("  show more FutRollDialog");
                    activity.showDialog(60);
                }
            });
        }
    }
}
