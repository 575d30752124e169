/*
 * Replaces TextView drawing with the view's text centred and a line on each side at mid-height,
 * each line stopping lineGap short of the text. Sizes come from dimension resources and colours
 * from the theme.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;
import app.resources.DimenRes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import resources.StringResources;

public class HorizontalDivider extends TextView {

    public static final float lineGap = StringResources.getDimension(DimenRes.DIMEN_HORIZONTAL_DIVIDER_LINE_GAP);
    public static final float textSize = StringResources.getDimension(DimenRes.DIMEN_HORIZONTAL_DIVIDER_FONT_SIZE);
    public static final float strokeWidth = StringResources.getDimension(DimenRes.DIMEN_HORIZONTAL_DIVIDER_STROKE_WIDTH);

    public final int textColor = BaseUIUtil.getThemeColorForView(this, ColorIds.dividerTextColor);
    public final int lineColor = BaseUIUtil.getThemeColorForView(this, ColorIds.dividerLineColor);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        String text = getText().toString();
        // Height is halved in integer arithmetic, so a 25-pixel view draws at y = 12.
        float y = getMeasuredHeight() / 2;
        float width = getMeasuredWidth();
        float midX = width / 2f;
        paint.setTextSize(textSize);
        // Text size is set before measuring so the half-width matches the drawn text; it positions
        // both line ends and the start of the text.
        float textHalfWidth = paint.measureText(text) / 2f;
        float gap = lineGap;

        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);

        // draw line from left edge to start of text with margin
        canvas.drawLine(0f, y, midX - textHalfWidth - gap, y, paint);
        // draw line from end of text with margin to right edge
        canvas.drawLine(midX + textHalfWidth + gap, y, width, y, paint);

        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on y.
        canvas.drawText(text, midX - textHalfWidth, y - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
