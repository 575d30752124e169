package atws.impact.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.shared.ui.component.EnhancedEditText;

/**
 * EnhancedEditText for the Impact focused order entry UI that selects all of its text whenever the text is set.
 */
public final class ImpactFocusedOrderEditText extends EnhancedEditText {
    public ImpactFocusedOrderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        super.setText(text, type);
        // Runs after every setText, so the next keystroke replaces the whole value instead of
        // appending to it.
        selectAll();
    }
}
