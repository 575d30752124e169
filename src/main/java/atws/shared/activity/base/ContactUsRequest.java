/*
 * A progress-dialog state that fetches the contact-us response. The static send methods build it
 * and call start2. onComplete passes the request text to GetContactAction. Its callback clears
 * this state and shows either the reply in an HTML dialog or error dialog 135, whose message
 * travels in the "contact.us.error" argument read by createErrorDialog. Cancelling sets completed,
 * so a late reply is ignored.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import atws.shared.util.BaseUIUtil;

import core.ObservableString;

import app.resources.StringIds;

import resources.StringResources;

import utils.StringCallback;

public class ContactUsRequest extends StateBoundSubscription.ProgressDialogState {
    /**
     * Set only by the cancel action; both callbacks check it so nothing is shown after the user
     * cancels.
     */
    public boolean completed;
    public StateBoundSubscription host;
    public ObservableString request;

    public ContactUsRequest(StateBoundSubscription parent) {
        this(parent, null);
    }

    public ContactUsRequest(StateBoundSubscription parent, String requestText) {
        // The base state is an inner class of StateBoundSubscription, so it is created against the
        // parent instance.
        parent.super(true);
        host = parent;
        request = new ObservableString(requestText);
        setCancelAction(new Runnable() {
            @Override
            public void run() {
                completed = true;

                host.clearStateSync(ContactUsRequest.this);
            }
        });
    }

    public static Dialog createErrorDialog(Activity activity, Bundle arguments) {
        final String errorMessage = arguments.getString("contact.us.error");
        return BaseUIUtil.createSimpleDialog(activity, errorMessage, null);
    }

    public static void sendContactUsMessage(StateBoundSubscription parent, String message) {
        new ContactUsRequest(parent, message).start2();
    }

    public static void sendContactUs(StateBoundSubscription parent) {
        new ContactUsRequest(parent).start2();
    }

    @Override
    public void onComplete() {
        StringCallback callback = new StringCallback() {

            @Override
            public void onError2(String error) {
                if (!completed) {
                    host.clearStateSync(ContactUsRequest.this);
                    // The error dialog is skipped when the host has no activity, though the state
                    // is still cleared.
                    Activity activity = host.getActivity();
                    if (activity != null) {
                        Bundle b = new Bundle();
                        b.putString("contact.us.error", error);
                        activity.showDialog(135, b);
                    }
                }
            }

            @Override
            public void onResult(Object result) {
                // The result is cast to String, so a non-string result throws here.
                String s = (String) result;
                if (!completed) {
                    host.clearStateSync(ContactUsRequest.this);
                    host.getDialogManager().showHtmlDialog(s, "contact_us.html", StringResources.getString(StringIds.contact_us));
                }
            }
        };
        GetContactAction.startContactAction(request, callback);
    }
}
