/*
 * Text view that masks all text it displays and formats numbers through a ValueFormatter built
 * from the XML attributes. setNumber and setFormattedNumber both pass through formatOrBlank before
 * masking.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FormattedTextView extends PrivacyModeTextView {

    public ValueFormatter formatter;

    public FormattedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        formatter = ValueFormatter.fromAttributes(this, attrs);
    }

    /**
     * Same as setFormattedNumber with no prefix.
     */
    public void setNumber(Number integer) {
        setFormattedNumber(integer, null);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // All text set on the view, including plain setText calls, goes through maskText.
        super.setText(maskText(text), type);
    }

    public void setFormattedNumber(Number integer, String prefix) {
        super.setText(maskText(formatter.formatOrBlank(integer, prefix)));
    }
}
