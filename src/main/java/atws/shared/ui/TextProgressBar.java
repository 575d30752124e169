/*
 * Progress bar that paints a text string over itself. onDraw lets the bar draw first, then
 * measures the text with the shared paint and draws it. The text is always vertically centered,
 * and either horizontally centered or placed at a fixed margin, depending on centerText. setText
 * stores the text and requests a redraw from any thread. Both methods are synchronized, so a text
 * change can't interleave with a draw.
 */
package atws.shared.ui;

import app.logging.StringUtils;

import resources.StringResources;

import app.resources.DimenRes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import ui.color.Color2;

public class TextProgressBar extends ProgressBar {
    public String text = "";
    public float textSize = StringResources.getDimensionPixelSize(DimenRes.progress_text_size);
    public int textStyle = Typeface.NORMAL;
    public final Paint paint = new Paint();
    public final Rect textBounds = new Rect();
    public int textColor = Color2.BLACK;
    public boolean centerText = true;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts at half progress with a default message until setText replaces it.
        setProgress(50);
        text = "Please m_wait while connecting";
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // A null family name with a style gives the default family in that style.
        paint.setTypeface(Typeface.create((String) null, textStyle));

        paint.getTextBounds(text, 0, text.length(), textBounds);

        int x = StringResources.getDimensionPixelSize(DimenRes.progress_text_margin);
        if (centerText) {
            // Example: width 400 and bounds centerX 60 give x = 140, so the text's middle lands at
            // 200.
            x = (getWidth() / 2) - textBounds.centerX();
        }
        // Bounds are measured from the baseline, so centerY is usually negative. Example: height
        // 100 and centerY -10 give a baseline of 60, which centers the glyphs.
        int y = (getHeight() / 2) - textBounds.centerY();

        canvas.drawText(text, x, y, paint);
    }

    public synchronized void setText(String text) {
        // Null or empty input becomes "", so getTextBounds and drawText never receive null.
        // postInvalidate works off the UI thread.
        this.text = StringUtils.isEmpty(text) ? "" : text;
        postInvalidate();
    }
}
