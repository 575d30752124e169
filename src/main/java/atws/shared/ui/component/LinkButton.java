/*
 * A button that can draw a right-pointing chevron near its right edge. The showChevron flag is
 * read with the inherited attributes. Text width is reduced by half the height so the text stays
 * clear of the chevron. The chevron is drawn after the base drawing, on the canvas the base class
 * stored in onDraw.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.resources.StyleableAttrs;
import atws.shared.util.BaseUIUtil;

public class LinkButton
    extends NewButton {

    public final Chevron chevron = new Chevron();
    /**
     * Set by applyAttributes while the superclass constructor runs. It has no initializer because
     * one would run afterwards and reset the value.
     */
    public boolean showChevron;

    public LinkButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void applyAttributes(TypedArray typedArray) {
        super.applyAttributes(typedArray);
        showChevron = typedArray.getBoolean(StyleableAttrs.NewButton_showChevron, false);
    }

    @Override
    public void updateTextSize(int width, int height) {
        if (getStoredTextSize() == 0) {
             setTextSizeValue(getPaint().getTextSize());
        }
        else {
            getPaint().setTextSize(getStoredTextSize());
        }
        // With width 200 and height 40, 180 pixels are left for text.
        setTextWidth(width - Math.round(height / 2));
        if (!isInEditMode()) {
            BaseUIUtil.fitTextToWidth(this, getText(), getTextWidth(), (int) getCornerRadius(), getMaxLines());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showChevron) {
            drawChevron();
        }
    }

    public final void drawChevron() {
        // For height 40 and width 200: size is 8, the centre is (180, 20) and the bounds are
        // 172,12 to 188,28. It draws on the canvas saved by the most recent base onDraw, so it
        // belongs inside onDraw.
        int size = Math.round(getHeight() / 5);
        int x = Math.round(getWidth() - getHeight() / 2);
        int y = Math.round(getHeight() / 2);
        if (isEnabled()) {
            chevron.setColor(getTextColor());
        } else {
            chevron.setColor(getDisabledTextColor());
        }
        chevron.setDirection(Chevron.Direction.RIGHT);
        chevron.setBounds(x - size, y - size, x + size, y + size);
        chevron.draw(getCanvas());
    }
}
