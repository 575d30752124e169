package atws.shared.ui;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * Text color span that also keeps link coloring off the spanned text, so the given color wins.
 */
public class TextColorSpan extends ForegroundColorSpan {
    public TextColorSpan(int color) {
        super(color);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.linkColor = getForegroundColor();
    }
}
