/*
 * Text view that shrinks its text to fit the available width and line count, starting each fit
 * from a base text size, and can paint a background only behind the text. onMeasure records the
 * width and fits the text. setText fits again with that width and adds pip spans in
 * highlightColor. The attribute-driven constructor reads the minimum text size, background use and
 * all-caps setting, and installs a BackgroundDrawable that asks this view for the text width. When
 * ExtendedStatsOverlay.create returns an overlay, drawing, invalidation, layout, measuring and
 * setText are timed, and the stats are drawn over the view.
 */
package atws.shared.ui.table;

import app.resources.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import atws.shared.ui.component.ExtendedStatsOverlay;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

public class AdjustableTextView extends PrivacyModeTextView implements IntListener, BackgroundDrawable.BackgroundHost {
    public static final int HIGHLIGHT_COLOR = Color.rgb(26, 134, 58);
    public BackgroundDrawable bgDrawable;
    public float minTextSize = 7;
    /**
     * Text size each fit starts from; it is 0 until the first measure or setBaseTextSize.
     */
    public float baseTextSize;
    /**
     * Width inside the paddings from the last measure, used by setText for fitting; it is 0 before
     * the first measure.
     */
    public int availableWidth;
    public boolean useBackground = false;
    public int maxLines;
    public int highlightColor;
    public boolean allCaps = false;

    public final ExtendedStatsOverlay colorizer = ExtendedStatsOverlay.create(HIGHLIGHT_COLOR);
    /**
     * False whenever no overlay was created; every timing call checks it first.
     */
    public final boolean profiling = (colorizer != null);

    public AdjustableTextView(Context context_, AttributeSet attrs) {
        super(context_, attrs);
        init(attrs);
    }

    /**
     * This constructor skips init, so no background drawable is made and maxLines stays 0.
     */
    public AdjustableTextView(Context context_) {
        super(context_);
    }

    private void readAttributes(final AttributeSet attrs){
        final TypedArray atws = getContext().obtainStyledAttributes(attrs, StyleableAttrs.ADJUSTABLE_TEXT_VIEW);
        int textAppearanceId = atws.getResourceId(StyleableAttrs.TEXT_APPEARANCE, -1);
        TypedArray textAppearance = null;
        try {
            minTextSize = atws.getFloat(StyleableAttrs.MIN_TEXT_SIZE, minTextSize);
            useBackground = atws.getBoolean(StyleableAttrs.USE_BACKGROUND, useBackground);
            if (textAppearanceId != -1) {
                textAppearance = getContext().obtainStyledAttributes(textAppearanceId, StyleableAttrs.TEXT_APPEARANCE_ATTRS);
                // The text appearance gives the first all-caps value, and the view's own attribute
                // then overrides it.
                allCaps = textAppearance.getBoolean(StyleableAttrs.TEXT_APPEARANCE_ALL_CAPS, false);
            }
            allCaps = atws.getBoolean(StyleableAttrs.ALL_CAPS, allCaps);
        } finally {
            // Both typed arrays are recycled even if reading throws.
            if (textAppearance != null) {
                textAppearance.recycle();
            }
            atws.recycle();
        }
    }

    private void init(final AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        readAttributes(attrs);
        if (useBackground) {
            bgDrawable = new BackgroundDrawable(this);
            setBackgroundDrawable(bgDrawable);
        }
        maxLines = TextViewCompat.getMaxLines(this);
        // When no line limit is set, the text is fitted to a single line.
        if (maxLines == Integer.MAX_VALUE) {
            maxLines = 1;
        }
    }

    public void setBaseTextSize(final float textSize) {
        baseTextSize = textSize;
    }

    /**
     * The largest text size in pixels: fitting shrinks the text from it.
     */
    public void setMaxTextSize(int textSizePx) {
        setBaseTextSize(textSizePx);
        requestLayout();
    }

    @Override
    public float measureWidth() {
        CharSequence text = getText();
        Paint paint = getPaint();
        // Width of the whole current text in the current paint; BackgroundDrawable uses it to size
        // the colored area.
        return paint.measureText(text, 0, text.length());
    }

    @Override
    public void onValueSelected(final int value) {
        highlightColor = value;
        // Re-setting the text reapplies the pip spans with the new color.
        setText(getText().toString());
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (profiling) colorizer.drawStatsAt(canvas, this, false);
    }

    @Override
    public void draw(final Canvas canvas) {
        if (profiling) {
            colorizer.dispatchStat.start();
        }
        super.draw(canvas);
        if (profiling) {
            colorizer.dispatchStat.stop();
        }
    }

    @Override
    public int getBaseline() {
        final int baseline = super.getBaseline();
        if (baseline >= getMeasuredHeight()) {
            // baseline at or below the bottom edge - fall back to the font ascent
            return (int) -getPaint().getFontMetrics().ascent;
        }
        return baseline;
    }

    @Override
    public TextView getTextViewForBg() {
        return this;
    }

    @Override
    public void invalidate() {
        if (profiling) {
            colorizer.invalidateStat.start();
        }
        super.invalidate();
        if (profiling) {
            colorizer.invalidateStat.stop();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (profiling) {
            colorizer.layoutStat.start();
        }
        super.onLayout(changed, left, top, right, bottom);
        if (profiling) {
            colorizer.layoutStat.stop();
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (profiling) {
            colorizer.measureStat.start();
        }
        // The first measure takes the paint's size as the base; later measures reset the paint to
        // it, so an earlier shrink does not carry over.
        if (baseTextSize == 0) {
            baseTextSize = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(baseTextSize);
        }
        availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - getTotalPaddingStart() - getTotalPaddingEnd();
        if (!isInEditMode()) {
            CharSequence text = getText();
            // All-caps text is fitted in upper case because that is the form drawn; fitting is
            // skipped in the layout editor preview.
            BaseUIUtil.fitTextWithSize(this, allCaps ? text.toString().toUpperCase() : text, availableWidth, minTextSize, maxLines);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (profiling) {
            colorizer.measureStat.stop();
        }
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        this.allCaps = allCaps;
    }

    @Override
    public void setBackgroundColor(final int color) {
        // With a BackgroundDrawable, the color goes only into the text-sized rectangle it paints.
        if (bgDrawable != null) {
            bgDrawable.setColor(color);
        } else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Stored for the next fit.
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        CharSequence maskText = maskText(text);
        if (profiling) {
            colorizer.titleStat.start();
        }
        // Resets to the base size before fitting, so each new text is fitted from the largest size
        // rather than the last shrunk one; a zero base keeps the current size.
        if (getPaint() != null && baseTextSize != 0) {
            getPaint().setTextSize(baseTextSize);
        }
        if (!isInEditMode()) {
            BaseUIUtil.fitTextWithSize(this, allCaps ? maskText.toString().toUpperCase() : maskText, availableWidth, minTextSize, maxLines);
        }
        // The masked text is what is both fitted and shown.
        super.setText(BaseUIUtil.formatPipsSpanRight(maskText, highlightColor), type);
        if (profiling) {
            colorizer.titleStat.stop();
        }
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    public static void applyTextSize(final View v, final float textSize, final TextView refTextView) {
        // Only an AdjustableTextView reference takes the size, as its base for the next fit; other
        // text views are left unchanged.
        if (refTextView instanceof AdjustableTextView) {
            ((AdjustableTextView) refTextView).setBaseTextSize(textSize);
        }
    }
}
