/*
 * Shows HTML text in a bottom sheet dialog, converted to styled text and cached until the content
 * changes. The raw HTML is set by the owner through setContent, kept across recreation through the
 * saved instance state, and shown when the content view is built; setContent also refreshes the
 * view when one exists.
 */
package atws.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

public class LorvaViaCheckLimitFragment extends TwsBottomSheetDialogFragment {

    private static final String KEY_CONTENT = "LorvaViaCheckLimitFragment.content";

    public String content;
    public Spanned spannedContent;
    public TextView contentView;

    public LorvaViaCheckLimitFragment() {
    }

    public void setContent(String content) {
        setContentInternal(content);
        if (contentView != null) {
            contentView.setText(getSpannedContent());
        }
    }

    /**
     * Clears the cached styled text so the next getSpannedContent call converts the new HTML.
     */
    public final void setContentInternal(String content) {
        this.content = content;
        spannedContent = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content only comes back from saved state; a fresh instance starts with null and shows no
        // text until setContent runs.
        if (savedInstanceState != null) {
            setContentInternal(savedInstanceState.getString(KEY_CONTENT));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view reference makes setContent store the text only, until the next
        // createContentView.
        contentView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(KEY_CONTENT, content);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.lorvavia_check_limit_dialog, container, false);
        this.contentView = (TextView) contentView.findViewById(R.id.contentTextView);
        this.contentView.setText(getSpannedContent());
        return contentView;
    }

    public final CharSequence getSpannedContent() {
        if (spannedContent == null && content != null) {
            spannedContent = Html.fromHtml(content);
        }
        return spannedContent;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCheckLimitFragment";
    }
}
