/*
 * Band view that draws two text labels at its bottom edge, the opening text on one side and the
 * previous close text on the other, then lets the base band draw on top. When both labels don't
 * fit the width, the font is scaled down in proportion to make room. In right-to-left layouts the
 * two sides swap. setBandData stores the two texts and passes the numbers to the base updateData,
 * so onDraw reads whatever was stored last.
 */
package atws.activity.contractdetails4;

import app.logging.StringUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import atws.impact.contractdetails3.components.HighLowTodayBand;
import atws.shared.util.BaseUIUtil;

public class HighLowTodayBand4 extends HighLowTodayBand {

    /**
     * Base font size scaled by the UI scale factor, so it follows the device's scaling.
     */
    public static final float TEXT_SIZE = 15 * BaseUIUtil.getScaleFactor();

    /**
     * Minimum gap kept between the two labels when the font is shrunk.
     */
    public static final float EDGE_PADDING = 10 * BaseUIUtil.getScaleFactor();

    public TextPaint textPaint = new TextPaint();

    public CharSequence firstText;

    public CharSequence secondText;

    public HighLowTodayBand4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The labels are drawn only when both are non-empty; super.onDraw runs in every case.
        if (!StringUtils.isEmpty(firstText) && !StringUtils.isEmpty(secondText)) {
            float width = getWidth();
            float height = getHeight();
            float horPadding = isPaddingEnabled() ? SIDE_PADDING : 0;
            textPaint.setAntiAlias(true);
            textPaint.setColor(getTextColor());
            textPaint.setTextSize(TEXT_SIZE);
            textPaint.setStyle(Paint.Style.FILL);
            float textWidth1 = textPaint.measureText(firstText, 0, firstText.length());
            float textWidth2 = textPaint.measureText(secondText, 0, secondText.length());
            // Example with no side padding, an edge padding of 10 and a width of 200: labels
            // measuring 120 and 80 total 210, which is over 200, so the ratio is 190/200 = 0.95,
            // the size becomes 15 × 0.95 = 14.25, and both widths are measured again at that size.
            if (textWidth1 + textWidth2 + horPadding * 2 + EDGE_PADDING > width) {
                float textRatio = (width - horPadding * 2 - EDGE_PADDING) / (textWidth1 + textWidth2);
                textPaint.setTextSize(TEXT_SIZE * textRatio);
                textWidth1 = textPaint.measureText(firstText, 0, firstText.length());
                textWidth2 = textPaint.measureText(secondText, 0, secondText.length());
            }

            // Places the top of the text one line height (descent minus ascent) above the bottom
            // edge, less the bottom padding when padding is on, so the line ends at the bottom.
            float textBottom = height - (textPaint.descent() + (-1f * textPaint.ascent())) - (isPaddingEnabled() ? BOTTOM_PADDING : 0);
            // Widths are cut to int for the layout builders.
            StaticLayout.Builder firstLayoutBilder = createLayoutBuilder(firstText, (int) textWidth1, textPaint);
            StaticLayout.Builder secondLayoutBilder = createLayoutBuilder(secondText, (int) textWidth2, textPaint);

            // In RTL the second label goes at the left padding and the first is right-aligned;
            // each translate is undone straight after the draw, so the next label and super.onDraw
            // start from the original origin.
            if (BaseUIUtil.isRtlLayout()) {
                canvas.translate(horPadding, textBottom);
                secondLayoutBilder.build().draw(canvas);
                canvas.translate(-horPadding, -1f * textBottom);
                float translateX = width - horPadding - textWidth1;
                canvas.translate(translateX, textBottom);
                firstLayoutBilder.build().draw(canvas);
                canvas.translate(-1f * translateX, -1f * textBottom);
            } else {
                canvas.translate(horPadding, textBottom);
                firstLayoutBilder.build().draw(canvas);
                canvas.translate(-horPadding, -1f * textBottom);
                float translateX = width - horPadding - textWidth2;
                // Uses the same offset as translateX, so the reverse translate below puts the
                // canvas back where it was.
                canvas.translate(width - horPadding - textWidth2, textBottom);
                secondLayoutBilder.build().draw(canvas);
                canvas.translate(-1f * translateX, -1f * textBottom);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Taps on the band go to this listener (the band is a second place to expand the panel). */
    public void setSecondaryClickListener(android.view.View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    @Override
    public boolean isTodayLabelShown() {
        // Always true for this band, whatever the base class decides.
        return true;
    }

    @Override
    public boolean isSecondLineVisible() {
        // The second line shows when the base allows it, except when the band has a label and that
        // label is empty.
        return isSecondLineAllowed() && !(hasLabel() && StringUtils.isEmpty(getLabel()));
    }

    /**
     * Only the opening text and previous close text are kept for drawing; the other formatted
     * values go to the base updateData.
     */
    public void setBandData(double open, CharSequence openText, double prevClose, CharSequence prevCloseText, double min, double max, double dailyChange, CharSequence dailyChangeFormatted, double last, CharSequence lastFormatted, boolean forex, String lis) {
        this.firstText = openText;
        this.secondText = prevCloseText;
        updateData(open, prevClose, min, max, dailyChange, dailyChangeFormatted, last, lastFormatted, forex, lis);
    }
}
