/*
 * A button that paints its own rounded background, border and single line of centred, ellipsized
 * text, using theme colors that styled attributes can override. Attributes are read once in the
 * constructor. onSizeChanged derives the text area from padding, fixes the text size and fits the
 * text. onDraw stores the canvas and paints through drawBackground and drawText, both of which use
 * that stored canvas. Subclasses change attribute reading, text sizing and drawing through the
 * overridable methods.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.StyleableAttrs;
import metrics.DimensionUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

@Deprecated
public class NewButton
    extends Button {

    /**
     * Default for cornerRadiusPx when the cornerRadius attribute is absent.
     */
    public static final float cornerRadius = DimensionUtils.getDimension(DimenRes.buttonCornerRadius);
    public static final float strokeWidth = DimensionUtils.getDimension(DimenRes.buttonStrokeWidth);
    public final TextPaint textPaint;
    public final RectF bounds;
    public boolean allCaps;
    /**
     * The radius used when fitting text; this is separate from cornerRadiusPx, which rounds the
     * background.
     */
    public float borderRadius;
    public int fillColor;
    public int textColor;
    public String text;
    public int pressedColor;
    public int disabledFillColor;
    public int disabledTextColor;
    /**
     * The canvas from the most recent onDraw. Drawing helpers, including subclass ones, use it, so
     * they only work while onDraw is running.
     */
    public Canvas canvas;
    public Rect textBounds;
    public int textWidth;
    public float cornerRadiusPx;
    public int strokeColor;
    /**
     * Zero means no size has been captured yet. After the first capture, this size is put back on
     * the paint before each text fit or setText.
     */
    public float textSize;

    public NewButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.bounds = new RectF();
        // applyAttributes overwrites this; when the attribute is absent this scaled value is kept.
        this.borderRadius = BaseUIUtil.getScaleFactor() * 7.0F;
        this.fillColor = BaseUIUtil.getThemeColorForView(this, ColorIds.buttonFill);
        this.textColor = BaseUIUtil.getThemeColorForView(this, ColorIds.buttonText);
        this.text = "";
        this.disabledFillColor = BaseUIUtil.getThemeColorForView(this, ColorIds.buttonDisabledFill);
        this.disabledTextColor = BaseUIUtil.getThemeColorForView(this, ColorIds.buttonDisabledText);
        this.allCaps = false;
        // Runs after the theme defaults above, so attributes override them. A subclass's
        // applyAttributes also runs here, before that subclass's own field initializers.
        this.initAttributes(context, attributeSet);
    }

    public final void initAttributes(Context context, AttributeSet attributeSet) {
        this.readStyledAttributes(context, attributeSet);
        this.computePressedColor(this.fillColor);
        this.setBackgroundResource(ResourceIds.buttonBackground);
        this.setMaxLines(1);
    }

    public void computePressedColor(int i) {
        float[] aos = new float[3];
        Color.colorToHSV(i, aos);
        // Lowers the HSV value by 20% to darken the fill for the pressed state. For example, a
        // value of 1.0 becomes 0.8.
        aos[2] *= 0.8F;
        this.pressedColor = Color.HSVToColor(aos);
    }

    public Canvas getCanvas() {
        return this.canvas;
    }

    public int getDisabledTextColor() {
        return this.disabledTextColor;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public float getCornerRadius() {
        return this.borderRadius;
    }

    public int getTextWidth() {
        return this.textWidth;
    }

    public void setTextWidth(int width) {
        this.textWidth = width;
    }

    public void drawBackground() {
        this.textPaint.setColor(this.isPressed() ? this.pressedColor : (this.isEnabled() ? this.fillColor : this.disabledFillColor));
        this.textPaint.setStyle(Paint.Style.FILL);
        this.canvas.drawRoundRect(this.bounds, this.cornerRadiusPx, this.cornerRadiusPx, this.textPaint);
        // The same paint is reused for the border. A disabled button draws its border in the
        // disabled fill color, so the border blends into the fill.
        this.textPaint.setColor(this.isEnabled() ? this.strokeColor : this.disabledFillColor);
        this.textPaint.setStyle(Paint.Style.STROKE);
        this.textPaint.setStrokeWidth(strokeWidth);
        this.canvas.drawRoundRect(this.bounds, this.cornerRadiusPx, this.cornerRadiusPx, this.textPaint);
    }

    public void drawText() {
        Paint paint = this.getPaint();
        paint.setColor(this.isEnabled() ? this.textColor : this.disabledTextColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is shortened with an ellipsis to textWidth, so it stays on one line even when
        // fitting left it too wide.
        String value = (String) TextUtils.ellipsize(this.text, this.getPaint(), (float) this.textWidth, TextUtils.TruncateAt.END);
        int x = this.textBounds.centerX();
        // Centres the glyphs vertically. For ascent -20 and descent 5, the baseline sits 7.5
        // pixels below the centre.
        float y = (float) this.textBounds.centerY() - (paint.descent() + paint.ascent()) / 2.0F;
        canvas.drawText(value, x, y, paint);
    }

    public final void readStyledAttributes(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttrs.NewButton, 0, 0);

        try {
            this.applyAttributes(attributes);
        } catch (Exception exception) {
            CommonUtils2.logException(exception);
        } finally {
            attributes.recycle();
        }
    }

    public void applyAttributes(TypedArray attributes) {
        // This reads before textColor is updated, so the default border color is the theme text
        // color, not the textColor attribute.
        this.strokeColor = attributes.getColor(StyleableAttrs.NewButton_strokeColor, this.textColor);
        this.fillColor = attributes.getColor(StyleableAttrs.NewButton_fillColor, this.fillColor);
        this.textColor = attributes.getColor(StyleableAttrs.NewButton_textColor, this.textColor);
        this.cornerRadiusPx = attributes.getDimensionPixelOffset(StyleableAttrs.NewButton_cornerRadius, (int) cornerRadius);
        this.borderRadius = attributes.getDimension(StyleableAttrs.NewButton_borderRadius, this.borderRadius);
        this.allCaps = attributes.getBoolean(StyleableAttrs.NewButton_allCaps, false);
    }

    public final void updateText() {
        if (!this.isInEditMode()) {
            this.text = this.getText().toString();
            if (this.allCaps) {
                this.text = this.text.toUpperCase();
            }

            // Fitting is skipped for empty text, and also in the layout editor.
            if (!this.text.isEmpty()) {
                BaseUIUtil.fitTextToWidth(this, this.text, this.textWidth, (int) this.borderRadius, this.getMaxLines());
            }
        }

    }

    public void updateTextSize(int width, int height) {
        if (this.textSize == 0.0F) {
            this.textSize = this.getPaint().getTextSize();
        } else {
            getPaint().setTextSize(this.textSize);
        }

        this.textWidth = width;
        this.updateText();
    }

    public float getStoredTextSize() {
        return this.textSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;
        this.drawBackground();
        if (!this.text.isEmpty()) {
            this.drawText();
        }

    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The text area is the view minus its padding. The size update and fit run each time the
        // view is resized.
        if (this.textBounds == null) {
            this.textBounds = new Rect();
        }

        this.textBounds.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
        this.updateTextSize(this.textBounds.width(), this.textBounds.height());
        this.bounds.set(new RectF(0.0F, 0.0F, (float) width, (float) height));
    }

    public void setTextSizeValue(float textSize) {
        this.textSize = textSize;
    }

    @Override
    public void setText(CharSequence sequence, TextView.BufferType bufferType) {
        // Puts the stored size back before the new text is set, then fits the new text.
        if (this.getPaint() != null && this.textSize != 0.0F) {
            getPaint().setTextSize(this.textSize);
        }
        super.setText(sequence, bufferType);
        this.updateText();

    }
}
