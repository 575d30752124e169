/*
 * Builds the content of a bottom sheet from fragment arguments: an HTML message, shown with its
 * trailing whitespace removed, and an optional link button. Clicking the button closes the sheet
 * and opens the URL as a single sign-on page through BaseClient. Subclasses supply only the layout
 * resource. createContentView must run before onLinkClicked, because the click handler reads
 * linkButton, which is assigned there.
 */
package atws.shared.cqe;

import app.logging.StringUtils;

import app.resources.ViewIds;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.shared.app.BaseClient;
import atws.shared.ui.TwsBottomSheetDialogFragment;

public abstract class BaseCqePendingTasksBottomSheetFragment extends TwsBottomSheetDialogFragment {

    public TextView messageView;
    public Button linkButton;
    public View contentView;

    /**
     * Strips characters at or below a space from the end, editing the builder in place and
     * returning the same object; any other Spanned type is returned untouched. For "Hi\n\n" the
     * loop deletes index 3 and then index 2, leaving "Hi".
     */
    public final Spanned trimTrailingWhitespace(Spanned source) {
        if (!(source instanceof SpannableStringBuilder)) {
            return source;
        }
        SpannableStringBuilder stringBuilder = ((SpannableStringBuilder) source);
        int i = stringBuilder.length() - 1;
        while (i >= 0 && stringBuilder.charAt(i) <= ' ') {
            stringBuilder.delete(i, i + 1);
            i--;
        }
        return source;
    }

    public String getLinkCaption() {
        Bundle bundle = getArguments();
        // When the arguments exist but hold no caption key, Bundle.getString gives null rather
        // than the empty string.
        return bundle != null ? bundle.getString("cqe.linkcaption") : "";
    }

    public final void onLinkClicked(String url, View view) {
        dismiss();
        BaseClient.getInstance().openSsoPage(linkButton.getContext(), url);
    }

    public abstract int getLayoutResId();

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutResId(), container, false);
        Bundle arguments = getArguments();
        if (arguments == null) {
            // Without arguments there is neither a message nor a URL to show, so a missing bundle
            // fails at once.
            throw new IllegalArgumentException("PendingTasksBottomSheetFragment should have arguments");
        }
        String linkUrl = arguments.getString("cqe.url");
        String message = arguments.getString("cqe.message");
        messageView = contentView.findViewById(ViewIds.cqeMessage);
        linkButton = contentView.findViewById(ViewIds.cqeLink);
        if (messageView != null) {
            if (StringUtils.isNotEmpty(message)) {
                messageView.setText(Html.fromHtml(message));
                messageView.setText(trimTrailingWhitespace(Html.fromHtml(message)));
            }
        }
        // The button gets a caption and a listener only when a URL is present; otherwise it keeps
        // whatever the layout defines.
        if (linkButton != null) {
            if (StringUtils.isNotEmpty(linkUrl)) {
                linkButton.setText(getLinkCaption());
                linkButton.setOnClickListener((view) -> {
                    onLinkClicked(linkUrl, view);
                });
            }
        }

        return contentView;
    }


}
