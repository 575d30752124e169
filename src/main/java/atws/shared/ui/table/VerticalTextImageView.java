/*
 * Image view that also draws one string rotated to run from bottom to top, centered in the view.
 * The constructor reads text, size, margin and color from XML attributes, falling back to
 * resources and the theme. It then sets up the paint and measures the text bounds once, and onDraw
 * lays the text along a vertical path through the view's center.
 */
package atws.shared.ui.table;

import resources.StringResources;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.StringIds;
import app.resources.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import atws.shared.util.BaseUIUtil;

/*
 * Provides extension over ImageView, draw text vertically.
 * Supports both LTR and RTL languages
 */
public class VerticalTextImageView extends AppCompatImageView {
    public final Paint paint = new Paint();
    public final Path path = new Path();

    public float textMargin;
    public float textSize;
    public String text;
    public float textWidth;
    public float textHeight;
    public int textColor;

    public VerticalTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Order matters: initPaint uses the text, size and color that readAttributes sets.
        readAttributes(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Measured only here, so later changes to text or paint leave these bounds as they were.
        textHeight = bounds.height();
        textWidth = bounds.width();
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.VerticalTextImageView, 0, 0);
        boolean rtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        try {
            final CharSequence sourceText = ta.getText(StyleableAttrs.VerticalTextImageView_text);
            String newText = sourceText != null ? sourceText.toString() : StringResources.getString(StringIds.verticalTextDefault);
            text = newText;
            textSize = ta.getDimension(StyleableAttrs.VerticalTextImageView_textSize, StringResources.getDimensionPixelSize(DimenRes.verticalTextSize));
            // The default margin is negated in right-to-left layouts, which shifts the text the
            // other way in onDraw.
            textMargin = ta.getDimension(StyleableAttrs.VerticalTextImageView_margin, (rtl ? -1 : 1) * StringResources.getDimensionPixelSize(DimenRes.verticalTextMargin));
            textColor = ta.getInt(StyleableAttrs.VerticalTextImageView_textColor, BaseUIUtil.getThemeColorForView(this, ColorIds.textColor));
        } finally {
            ta.recycle();
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // text's x-position should be within view's boundaries, take into account
        // view's width, text margin and the height of the text
        final float cx = (getWidth() - textMargin - textHeight) / 2 + textHeight;
        // text is centered vertically within the view
        final int cy = getHeight() / 2;
        final float y = textWidth / 2;

        // The path runs upward, so glyphs rise to its left and fill cx - textHeight to cx; with
        // width 40, margin 4 and text height 10, cx is 23 and the text spans 13 to 23, centered in
        // the 36 px left after the margin.
        path.reset();
        // 1. get starting point of the path instruction
        path.moveTo(cx, cy + y);
        // 2. get ending point of the path instruction
        path.lineTo(cx, cy - y);

        canvas.drawTextOnPath(text, path, 0, 0, paint);
    }
}
