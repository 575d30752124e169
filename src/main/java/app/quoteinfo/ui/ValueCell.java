/*
 * Wraps one TextView, found by id inside a parent view, as a grid cell with a fallback text and
 * the text colour it had at construction. Constructors chain down to the full one, which applies
 * an optional privacy mode and writes the default text. setText substitutes the default for empty
 * input, touches the view and requests layout only when the text actually changes, and clears the
 * background for blank text. The colour methods restore the original colour when given an
 * undefined colour and never paint a background behind blank text.
 */
package app.quoteinfo.ui;

import app.logging.StringUtils;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import ui.color.Color2;

public class ValueCell {

    public final View view;
    public final TextView textView;
    public final int defaultColor;
    public String defaultText = null;

    public ValueCell(View tradesGrid, int id, final PrivacyDisplayMode privacyMode) {
        // Defaults to a single space, which isBlankText treats as blank.
        this(tradesGrid, id, privacyMode, " ");
    }

    public ValueCell(View tradesGrid, int id, final PrivacyDisplayMode privacyMode, String defaultText) {
        this(tradesGrid, id, privacyMode, true, defaultText);
    }

    /**
     * With setText false, the TextView keeps its inflated text, but defaultText is still used by
     * later setText calls.
     */
    public ValueCell(View tradesGrid, int id, final PrivacyDisplayMode privacyMode, boolean setText, String defaultText) {
        view = tradesGrid;
        textView = BaseUIUtil.findTextView(tradesGrid, id);

        if (privacyMode != null && textView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) textView).setMode(privacyMode);
        }

        // Captured before any colour is applied, so applyTextColor can restore the layout's own
        // colour.
        defaultColor = textView.getCurrentTextColor();
        this.defaultText = defaultText;

        if (setText) {
            textView.setText(defaultText);
        }
    }

    // Empty text and the single-space placeholder both count as blank.
    public final boolean isBlankText(final CharSequence s) {
        return StringUtils.isEmpty(s) || " ".equals(s);
    }

    public View getView() {
        return view;
    }

    public void applyBackground(final int background) {
        // Blank cells always get a transparent background, whatever colour is requested.
        final int bg = isBlankText(textView.getText().toString())
                ? Color2.TRANSPARENT
                : background;
        textView.setBackgroundColor(bg);
    }

    public void applyTextColor(final int c) {
        // Skips the call when the current default colour already equals c; an undefined c resets
        // the text to defaultColor.
        if (textView.getTextColors().getDefaultColor() != c) {
            textView.setTextColor(StringUtils.isUndefined(c)
                    ? defaultColor
                    : c);
        }
    }

    public void applyColors(final int c, final int bg) {
        applyTextColor(c);
        applyBackground(bg);
    }

    public void setText(final CharSequence s) {
        // Null or empty input shows defaultText instead, e.g. setText(null) on a default cell
        // shows " " with a transparent background.
        final CharSequence newText = StringUtils.isEmpty(s)
                ? defaultText
                : s;

        // Comparing with the current text avoids a setText call and a layout pass on the parent
        // view when an update repeats the same value.
        final boolean isTextChanged = !StringUtils.areEqual(newText, textView.getText().toString());
        if (isTextChanged) {
            textView.setText(newText);
            view.requestLayout();
        }

        if (isBlankText(newText)) {
            textView.setBackgroundColor(Color2.TRANSPARENT);
        }
    }

    public void setTextAndColor(final CharSequence s, final int c) {
        setText(s);
        applyTextColor(c);
    }

    public void setTextStyle(final int style) {
        textView.setTypeface(null, style);
    }

    public void setVisibility(final int visibilityMode) {
        // Only changes visibility when it differs from the current state.
        if (textView.getVisibility() != visibilityMode) {
            textView.setVisibility(visibilityMode);
        }
    }

    public TextView getTextView() {
        return textView;
    }
}
