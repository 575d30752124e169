/*
 * Draws a profit-and-loss curve scaled to the view. setLabel and setChartData replace each other:
 * each clears the other's field and invalidates. setChartData works out the data bounds once, and
 * onDraw then maps every point through them. onDraw splits each segment into runs that share one
 * sign and strokes each run in its own colour.
 */
package atws.shared.chart.profit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

import app.geometry.PathSplitter;

/**
 * Draws the profit and loss curve of a position: the segments of the splitter scaled to the view,
 * above the zero line in green and below it in red, with the zero line across. Instead of the
 * curve the view can show a label (loading, no data, an error).
 */
public class PerformanceChartView extends View {

    public static final int PROFIT_COLOR = Color.rgb(0x2E, 0x9E, 0x48);
    public static final int LOSS_COLOR = Color.rgb(0xD9, 0x3A, 0x3A);
    public static final int AXIS_COLOR = Color.GRAY;

    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public String label;
    public List segments;
    /**
     * Data bounds in the splitter's units, filled by setChartData; onDraw and toY scale every
     * point against them.
     */
    public float minX, maxX, minY, maxY;

    public PerformanceChartView(Context context) {
        this(context, null);
    }

    public PerformanceChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels, giving a 2dp curve and a 1dp zero line; at density 3 the curve is
        // 6 px wide.
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        axisPaint.setColor(AXIS_COLOR);
        axisPaint.setStrokeWidth(density);
        textPaint.setColor(AXIS_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setLabel(String label) {
        this.label = label;
        // With segments cleared, onDraw shows this label instead of the curve.
        this.segments = null;
        invalidate();
    }

    /**
     * The range covers every point and always includes zero, so the zero line is in view.
     */
    public void setChartData(PathSplitter splitter) {
        splitter.splitSegments();
        segments = splitter.getSegments();
        label = null;
        // X bounds start at opposite extremes so that the first point sets both; if there are no
        // points they stay inverted and onDraw falls back to a range of 1.
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        minY = 0;
        maxY = 0;
        for (Object s : segments) {
            for (Object p : (List) s) {
                PointF point = (PointF) p;
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (label != null) {
            // Ascent is negative, so taking away half of descent plus ascent moves the baseline
            // down by about half the text height, which centres the label vertically.
            float y = getPaddingTop() + height / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(label, getPaddingLeft() + width / 2f, y, textPaint);
            return;
        }
        if (segments == null || segments.isEmpty() || width <= 0 || height <= 0) {
            return;
        }
        // A range of 1 avoids dividing by zero for a flat series, such as all points at one x or
        // every y at zero.
        float rangeX = maxX > minX ? maxX - minX : 1;
        float rangeY = maxY > minY ? maxY - minY : 1;
        float zeroY = toY(0, rangeY, height);
        canvas.drawLine(getPaddingLeft(), zeroY, getPaddingLeft() + width, zeroY, axisPaint);

        for (Object s : segments) {
            List segment = (List) s;
            // zero crossings were inserted by the splitter, so each run between them has one sign
            int start = 0;
            // Each run goes from start to end inclusive, and the next run begins at end, so
            // neighbouring runs share a point and leave no gap.
            while (start < segment.size() - 1) {
                int end = start + 1;
                // The sign of the sum of two neighbouring y values sets the colour; y values 0 and
                // -2 give -1, so the run is drawn in the loss colour.
                float sign = signOf((PointF) segment.get(start), (PointF) segment.get(end));
                while (end + 1 < segment.size() && signOf((PointF) segment.get(end), (PointF) segment.get(end + 1)) == sign) {
                    end++;
                }
                path.reset();
                for (int i = start; i <= end; i++) {
                    PointF point = (PointF) segment.get(i);
                    float x = getPaddingLeft() + (point.x - minX) / rangeX * width;
                    float y = toY(point.y, rangeY, height);
                    if (i == start) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                // A sign of 0, from a pair of points both at zero, is drawn in the profit colour.
                linePaint.setColor(sign < 0 ? LOSS_COLOR : PROFIT_COLOR);
                canvas.drawPath(path, linePaint);
                start = end;
            }
        }
    }

    private float toY(float value, float rangeY, int height) {
        // Screen y grows downward, so maxY maps to the top; with maxY 50, minY -50 and height 200,
        // a value of 0 lands 100 px below the top padding.
        return getPaddingTop() + (maxY - value) / rangeY * height;
    }

    private static float signOf(PointF a, PointF b) {
        return Math.signum(a.y + b.y);
    }
}
