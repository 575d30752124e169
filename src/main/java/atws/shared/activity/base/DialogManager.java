package atws.shared.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * The contact-us dialogs of a screen: the request for the contact information (started from the
 * auto-help link, or with the PIN typed on the challenge screen) and the HTML page that answers it.
 * At most one page is open; close() dismisses it.
 */
public class DialogManager {

    public final StateBoundSubscription host;
    public Dialog shownDialog;

    public DialogManager(StateBoundSubscription host) {
        this.host = host;
    }

    /**
     * Asks the server for the contact information; the text, when given, goes with the request.
     */
    public void show(String requestText) {
        if (requestText == null) {
            ContactUsRequest.sendContactUs(host);
        } else {
            ContactUsRequest.sendContactUsMessage(host, requestText);
        }
    }

    /**
     * The PIN typed on the challenge screen in contact-us mode: sent with the contact-us request.
     */
    public void onPasscodeEntered(String passcode) {
        show(passcode);
    }

    /**
     * Shows the HTML page (links open on click) over the bound screen; none is shown without one.
     */
    public void showHtmlDialog(final String html, final String pageName, final String title) {
        BaseUIUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = host.activity();
                if (activity == null || activity.isFinishing()) {
                    CommonUtils2.logWarning("DialogManager: no screen to show " + pageName);
                    return;
                }
                close();
                TextView text = new TextView(activity);
                text.setText(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY));
                text.setMovementMethod(LinkMovementMethod.getInstance());
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                text.setPadding(padding, padding, padding, padding);
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(text);
                shownDialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(scroll)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Dismisses the page that is open, if any.
     */
    public void close() {
        Dialog dialog = shownDialog;
        shownDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
