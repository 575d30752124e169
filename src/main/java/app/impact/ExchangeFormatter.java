package app.impact;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.http2.CqeResult;
import app.logging.StringUtils;

import atws.app.R;
import atws.shared.activity.orders.OrderEditorListener;

/**
 * Shows the message that the order check returns for an edited order inline, in the preview's
 * error area: the HTML text when there is one, else the plain text. The area is hidden while an
 * edit is in progress and when the check has nothing to say.
 */
public class ExchangeFormatter implements OrderEditorListener {
    private final View container;
    private final TextView messageView;
    private boolean hasMessage;

    public ExchangeFormatter(View container) {
        this.container = container;
        this.messageView = container.findViewById(R.id.preview_error_message);
    }

    @Override
    public void onEditStarted() {
        hasMessage = false;
        container.setVisibility(View.GONE);
    }

    @Override
    public void onEditChanged(CqeResult cqeResult) {
        CharSequence text = null;
        if (cqeResult != null) {
            if (StringUtils.isNotEmpty(cqeResult.messageHtml)) {
                text = Html.fromHtml(cqeResult.messageHtml, Html.FROM_HTML_MODE_COMPACT);
            } else if (StringUtils.isNotEmpty(cqeResult.message)) {
                text = cqeResult.message;
            }
        }
        hasMessage = text != null;
        if (messageView != null) {
            messageView.setText(text);
        }
        container.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEditFinished() {
        if (!hasMessage) {
            container.setVisibility(View.GONE);
        }
    }
}
