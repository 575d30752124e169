package atws.shared.ui.table;

import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

/**
 * Makes the header texts of narrow-column tables fit their cells: once the header row is laid out,
 * every header gets the largest text size at which the widest of them still fits, so the headers
 * keep one size.
 */
public class HeaderTextFitter {

    /**
     * Smallest size, in scaled pixels, that a header text is shrunk to.
     */
    public static final float MIN_TEXT_SIZE_SP = 8f;

    /**
     * @param headerTexts the header text view of each column
     * @param host        the table's host, which runs the fitting after the layout pass
     */
    public static void adjustHeaderTextSizes(final Map headerTexts, ViewHost host) {
        if (headerTexts == null || headerTexts.isEmpty()) {
            return;
        }
        Runnable fit = new Runnable() {
            @Override
            public void run() {
                fitTextSizes(headerTexts);
            }
        };
        if (host == null || !host.postToUi(fit)) {
            fit.run();
        }
    }

    static void fitTextSizes(Map headerTexts) {
        float size = Float.MAX_VALUE;
        float minSize = 0;
        for (Object value : headerTexts.values()) {
            TextView textView = (TextView) value;
            float current = textView.getTextSize();
            minSize = Math.max(minSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, textView.getResources().getDisplayMetrics()));
            size = Math.min(size, fittingSize(textView, current));
        }
        if (size == Float.MAX_VALUE) {
            return;
        }
        size = Math.max(size, minSize);
        for (Object value : headerTexts.values()) {
            TextView textView = (TextView) value;
            if (textView.getTextSize() != size) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    /**
     * The largest size up to the current one at which the text fits the view's width; the current
     * size when the width is not known yet.
     */
    static float fittingSize(TextView textView, float current) {
        int available = textWidth(textView) - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        CharSequence text = textView.getText();
        if (available <= 0 || text == null || text.length() == 0) {
            return current;
        }
        TextPaint paint = new TextPaint(textView.getPaint());
        paint.setTextSize(current);
        float width = paint.measureText(text, 0, text.length());
        return width <= available ? current : current * available / width;
    }

    /**
     * The view's width once laid out; before that, the width that the header row gave its cell.
     */
    static int textWidth(TextView textView) {
        if (textView.getWidth() > 0) {
            return textView.getWidth();
        }
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        if (lp != null && lp.width > 0) {
            return lp.width;
        }
        if (textView.getParent() instanceof View) {
            View cell = (View) textView.getParent();
            ViewGroup.LayoutParams cellLp = cell.getLayoutParams();
            if (cellLp != null && cellLp.width > 0) {
                return cellLp.width - cell.getPaddingLeft() - cell.getPaddingRight();
            }
        }
        return 0;
    }
}
