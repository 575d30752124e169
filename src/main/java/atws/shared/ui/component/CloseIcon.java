package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.resources.ColorIds2;
import app.resources.DimenRes;
import app.resources.StyleableAttrs;

import resources.ResourceUtils;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * Implementation of View which draws a diagonal cross
 * icon (vector X).
 * 
 * Color and stroke width of the icon can be set as xml attributes.
 * Default stroke width - 2
 */
public class CloseIcon extends View {
    
    public Paint paint = new Paint();
    /**
     * Read once at construction. It is subtracted only from the right and bottom ends of both
     * lines.
     */
    public final float inset = getResources().getDimension(DimenRes.closeIconInset);
    public int color = ResourceUtils.getColor(ColorIds2.closeIcon);
    /**
     * Read with getInt, so the XML value must be an integer. Paint takes it as pixels.
     */
    public int strokeWidth = 2;
    
    public CloseIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }
        
    /**
     * Reads and applies attributes to the view
     */
    public final void applyAttributes(Context ctx, AttributeSet attrs) {
        // Attributes must be read before updatePaint, or the paint keeps the default color and
        // width.
        readAttributes(ctx, attrs);
        updatePaint();
    }

    /**
     * Updates paint object properties by modified properties
     * like color and strokeWidth.
     */
    public final void updatePaint() {
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Reads attributes from the XML attrs.xml to the object
     * fields.
     */
    public final void readAttributes(Context ctx, AttributeSet attrs) {
        // The array is recycled even if reading throws. A failure is only logged, and fields not
        // yet read keep their defaults.
        TypedArray array = ctx.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.CloseIcon, 0, 0);
        try {
            readTypedArray(array);
        } catch (Exception e) {
            CommonUtils2.logException(e);
        } finally {
            array.recycle();
        }
    }

    public void readTypedArray(TypedArray array) {
        // A missing attribute keeps the current field value as the fallback.
        color = array.getColor(StyleableAttrs.CloseIcon_color, color);
        strokeWidth = array.getInt(StyleableAttrs.CloseIcon_strokeWidth, strokeWidth);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped in layout-editor preview.
        if (!isInEditMode()) {
            // Assumes the parent is a View. The cast fails if this view is the root of a window.
            BaseUIUtil.expandTouchArea(this, (View) getParent(), -5, -15, 5, 15);
        }
    }
    
    /**
     * Draw diagonal lines from left top to right bottom
     * and from right top to left bottom
     */
    @Override
    public void onDraw(Canvas on) {
        super.onDraw(on);
        // For example, with a 48 px width and 8 px inset, the lines run from x 0 to 40.
        float bottom = getMeasuredHeight() - inset;
        float right = getMeasuredWidth() - inset;
        
        //diagonal from left top to right bottom
        on.drawLine(0, 0, right, bottom, paint);
        //diagonal from right top to left bottom
        on.drawLine(right, 0, 0, bottom, paint);

    }
}
