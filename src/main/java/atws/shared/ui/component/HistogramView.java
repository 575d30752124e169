/*
 * Draws one bar per bucket of a float[][] whose columns 1 and 2 hold two counts, scaled so that
 * the largest count fills the view's height. Bucket i sits at position 2i+1, the same position
 * space HistogramController's slider uses, and setRange supplies thresholds in that space. Buckets
 * outside the thresholds get a dimmed bar from column 1. Buckets inside get a selected-colour bar
 * from column 2, with the span between the two columns overlaid in the accent colour.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.BaseUIUtil;

public class HistogramView extends View {

    public final Paint paint = new Paint();

    public float lowerThreshold;
    public float upperThreshold;
    public float[][] data;
    public final int selectedColor;
    public final int accentColor;
    public final int dimColor;

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.FILL);

        Context ctx = getContext();
        selectedColor = BaseUIUtil.getThemeColor(ctx, ColorIds.activeTint);
        accentColor = BaseUIUtil.getThemeColor(ctx, ColorIds.accentColor);
        dimColor = BaseUIUtil.getThemeColor(ctx, ColorIds.histogramDimmed);
    }

    /**
     * postInvalidate only schedules the redraw, so this may be called off the UI thread.
     */
    public void setRange(float lower, float upper) {
        lowerThreshold = lower;
        upperThreshold = upper;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;

        int w = getWidth();
        int h = getHeight();
        int size = data.length;
        // Heights are scaled against the larger of columns 1 and 2 over all buckets, with zero as
        // the baseline.
        float maxVal = 0;
        for (int i = 0; i < size; i++) {
            float[] set = data[i];
            maxVal = Math.max(maxVal, Math.max(set[1], set[2]));
        }
        float minVal = 0;
        float range = maxVal - minVal;
        float barWidth = 3;

        // Each bucket gets an equal share of the width, with a 3-pixel bar centred in it: 300
        // pixels over 10 buckets gives 30-pixel segments with 13.5 pixels on each side.
        float segment = (float) w / size;
        float margin = (segment - barWidth) / 2;

        paint.setColor(dimColor);
        for (int i = 0; i < size; i++) {
            float vPos = 1 + 2 * i;
            if (vPos < lowerThreshold || upperThreshold < vPos) {
                float value = data[i][1];
                float left = i * segment + margin;
                canvas.drawRect(left, h - (value - minVal) / range * h, left + barWidth, h, paint);
            }
        }
        paint.setColor(selectedColor);
        for (int i = 0; i < size; i++) {
            float vPos = 1 + 2 * i;
            if (vPos < lowerThreshold || upperThreshold < vPos) continue;

            float value = data[i][2];
            float left = i * segment + margin;
            canvas.drawRect(left, h - (value - minVal) / range * h, left + barWidth, h, paint);
        }

        paint.setColor(accentColor);
        for (int i = 0; i < size; i++) {
            float vPos = 1 + 2 * i;
            if (vPos < lowerThreshold || upperThreshold < vPos) continue;

            float selected = data[i][1];
            float accent = data[i][2];

            float top = h - (accent - minVal) / range * h;
            float bottom = h - (selected - minVal) / range * h;
            float left = i * segment + margin;
            canvas.drawRect(left, top, left + barWidth, bottom, paint);
        }
    }

    public void setData(float[][] data) {
        this.data = data;
        postInvalidate();
    }
}
