/*
 * Draws a bitmap icon with a text count badge at its upper right. setCount stores and shows the
 * text, then requests a redraw and a new layout so the badge is measured again.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;
import app.resources.ResourceIds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.logging.StringUtils;

/**
 * Icon with a count badge. The badge, icon, paint and bounds come from BitmapIconView.
 */
public class ImpactFlagsIcon extends BitmapIconView {

    public String count;

    public ImpactFlagsIcon(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public int getThemeColorAttr() {
        return ColorIds.impactFlagsIconSize;
    }

    @Override
    public Rect computeIconBounds(int width, int height) {
        // The icon area ignores left and bottom padding.
        return new Rect(0, getPaddingTop(), width - getPaddingRight(), height);
    }

    @Override
    public void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a non-empty count is measured into the badge bounds.
        if (StringUtils.isNotEmpty(count)) {
            badge.measureBounds(extraBounds, count);
        }
    }

    @Override
    public int getIconDrawable() {
        return ResourceIds.impactFlagsIcon;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(icon, iconBounds, drawBounds, paint);

        badge.draw(canvas, extraBounds.height(), getMeasuredWidth() - extraBounds.width(), 0, iconColor);
    }

    public void setCount(String count) {
        // Before the badge exists the call is ignored and the count is not stored.
        if (badge != null) {
            this.count = count;
            badge.setText(count);
            invalidate();
            requestLayout();
        }
    }
}
