/*
 * Draws a filled triangle that points right and fills the view's bounds, in the theme's newLabel
 * color. The path and paint are created once and the path is rebuilt on each draw to match the
 * current size.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.BaseUIUtil;

public class NewLabelDecoration
    extends View {

    public final int arrowColor;
    public final Path arrowPath;
    public final Paint arrowPaint;

    public NewLabelDecoration(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.arrowColor = BaseUIUtil.getThemeColor(this.getContext(), ColorIds.newLabel);
        this.arrowPath = new Path();
        this.arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int height = this.getHeight();
        int width = this.getWidth();
        this.arrowPath.reset();
        this.arrowPath.moveTo(0.0F, 0.0F);
        // The vertices are the top-left corner, the midpoint of the right edge and the bottom-left
        // corner. Integer division puts the tip at height / 2 rounded down.
        this.arrowPath.lineTo((float) width, (float) (height / 2));
        this.arrowPath.lineTo(0.0F, (float) height);
        this.arrowPath.close();
        this.arrowPaint.setColor(this.arrowColor);
        this.arrowPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(this.arrowPath, this.arrowPaint);
    }
}
