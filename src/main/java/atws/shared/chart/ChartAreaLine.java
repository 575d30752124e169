/*
 * Paints a filled area under a price line. Each added point extends a path that starts at the
 * bottom edge and runs through each point's ymax; finishPaint then closes it back along the
 * bottom, fills it (with a gradient shader when asked) and only afterwards runs the parent's
 * finishPaint. startPaint must run first on every pass, because it records bottomY, sets the
 * stroke width and resets the path, and addPoint relies on that bottomY for its first move.
 */
package atws.shared.chart;

import app.resources.DimenRes;
import app.studies.ChartPane;
import app.studies.TradePageCounterItem;
import resources.AndroidResources;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import chart.ChartPaintSettings;
import chart.ChartPaintUtils;

public abstract class ChartAreaLine extends LinePathPainter {
    public static float AREA_WIDTH = AndroidResources.getDimension(DimenRes.chart_area_line_width);
    public static float AREA_STROKE_WIDTH = AndroidResources.getDimension(DimenRes.chart_area_stroke_width);

    public int bottomY;
    public boolean useParentHeight;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path mPath = new Path();

    public ChartAreaLine(TradePageCounterItem tradePageCounterItem, boolean inverted) {
        this(tradePageCounterItem, inverted, false);
    }

    public ChartAreaLine(TradePageCounterItem tradePageCounterItem, boolean inverted, boolean useParentHeight) {
        super(tradePageCounterItem, inverted, null);
        this.useParentHeight = useParentHeight;

        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Runs only the parent's finish with null settings and pane, skipping this class's fill step,
     * which reads the settings.
     */
    public void redrawWithoutPaint() {
        super.finishPaint(null, null, false);
    }

    @Override
    public void finishPaint(ChartPaintSettings chartPaintSettings, ChartPane yScaler, boolean isUpdate) {

        if (!mPath.isEmpty()) {
            // close the area along the bottom edge back to the first point
            mPath.lineTo(currentX, bottomY);
            mPath.lineTo(lastX, bottomY);
            // With the chart-area gradient type the shader is applied and the area is filled even
            // when isAreaFilled is false.
            boolean defaultNoGradient = chartPaintSettings.getGradientFillType() == ChartPaintSettings.GradientFillType.CHART_AREA;
            if (defaultNoGradient) {
                LinearGradient lg = ChartPaintUtils.createGradient(chartPaintSettings, yScaler, Shader.TileMode.REPEAT);
                fillPaint.setShader(lg);
            }
            if (chartPaintSettings.isAreaFilled() || defaultNoGradient) {
                Canvas c = getCanvas();
                c.drawPath(mPath, fillPaint);
            }
            if (defaultNoGradient) {
                //restore non-shader
                fillPaint.setShader(null);
            }
        }

        // The fill is drawn before the parent's finishPaint runs.
        super.finishPaint(chartPaintSettings, yScaler, isUpdate);
    }

    @Override
    public float getLineWidth() {
        // With useParentHeight the parent's width is kept; otherwise the width is forced to
        // AREA_WIDTH, truncated to int for setLineWidth while the unrounded float is returned.
        if (useParentHeight) {
            return super.getLineWidth();
        }

        setLineWidth((int) AREA_WIDTH);
        return AREA_WIDTH;
    }

    @Override
    public void startPaint(int rightX, int topY, int bottomX, int bottomY, float barWidth) {

        // Stored before the parent call so later addPoint and finishPaint close the area at this
        // pane's bottom.
        this.bottomY = bottomY;
        super.startPaint(rightX, topY, bottomX, bottomY, barWidth);
        float width = getLineWidth();
        // The negated comparison also picks AREA_STROKE_WIDTH when barWidth is NaN; e.g. barWidth
        // 2 against width 3 gives the stroke width, barWidth 5 keeps 3.
        if (!(barWidth > width)) {
            width = AREA_STROKE_WIDTH;
        }
        linePaint.setStrokeWidth(width);
        mPath.reset();
    }

    /**
     * x of the first point of the current pass, where finishPaint closes the area.
     */
    public float lastX;

    @Override
    public void addPoint(float x, int ymin, int ymax) {

        // firstPoint is read before super.addPoint so the path starts at the bottom edge below the
        // first x.
        if (firstPoint) {
            lastX = x;
            mPath.moveTo(x, bottomY);
        }
        super.addPoint(x, ymin, ymax);
        // Each point, the first included, extends the outline to its ymax.
        mPath.lineTo(x, ymax);
    }

}
