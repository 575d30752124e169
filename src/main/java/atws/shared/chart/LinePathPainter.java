package atws.shared.chart;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.studies.CaptureState;
import app.studies.ChartPane;
import app.studies.TradePageCounterItem;

import chart.ChartLayer;
import chart.ChartPaintSettings;

/**
 * Paints a series as one line: each point extends the line path, a gap starts a new piece. After
 * the points the line is stroked, a level can be marked across the pane and the last value gets a
 * price label at the right edge.
 */
public class LinePathPainter extends BarGraphPainter {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy", Locale.US);

    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path linePath = new Path();
    public boolean firstPoint = true;
    public float currentX;
    public float currentY;
    private final boolean m_inverted;
    private int m_lineWidth = 2;
    private boolean m_gap;

    /**
     * @param inverted true for a line in the secondary colours, such as a study line over the
     *                 price
     */
    public LinePathPainter(TradePageCounterItem series, boolean inverted, ChartLayer parent) {
        super(series, true, parent);
        m_inverted = inverted;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public TradePageCounterItem getItem() {
        return getSeries();
    }

    public boolean isInverted() {
        return m_inverted;
    }

    public float getLineWidth() {
        return m_lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        m_lineWidth = Math.max(1, lineWidth);
    }

    @Override
    public void setupPaint(int chartWidth, int chartHeight, int paddingLeft, int paddingRight, float visibleLinesCount) {
        super.setupPaint(chartWidth, chartHeight, paddingLeft, paddingRight, visibleLinesCount);
        linePaint.setColor(m_inverted ? getColors().getDefaultLineColor() : getColors().getLineColor());
        linePaint.setStrokeWidth(getLineWidth());
    }

    @Override
    public void startPaint(int rightX, int topY, int bottomX, int bottomY, float barWidth) {
        super.startPaint(rightX, topY, bottomX, bottomY, barWidth);
        resetPath();
    }

    /**
     * Extends the line to the point; ymin and ymax are the low and high of a bar, the same for a
     * plain value, and the line follows ymax.
     */
    public void addPoint(float x, int ymin, int ymax) {
        if (firstPoint || m_gap) {
            linePath.moveTo(x, ymax);
        } else {
            linePath.lineTo(x, ymax);
        }
        firstPoint = false;
        m_gap = false;
        currentX = x;
        currentY = ymax;
    }

    @Override
    public void plotPoint(float xPos, int index, int value) {
        if (value == Integer.MAX_VALUE) {
            m_gap = true;
        } else {
            addPoint(xPos, value, value);
        }
    }

    public void resetPath() {
        path.reset();
        linePath.reset();
        firstPoint = true;
        m_gap = false;
    }

    @Override
    public void finishPaint(ChartPaintSettings settings, ChartPane env, boolean isUpdate) {
        if (getCanvas() != null && !linePath.isEmpty()) {
            getCanvas().drawPath(linePath, linePaint);
            if (env != null) {
                paintLevel(env.getLeftX(), env.getRightX(), env.getYScale());
                paintPriceLabel((int) currentX, env.getTopY(), env.getBottomY(), env.getRightX(), false, false);
            }
        }
        linePath.reset();
        firstPoint = true;
    }

    /**
     * Marks a level across the pane; a plain line has none.
     */
    public void paintLevel(int fromX, int toX, CaptureState yScale) {
    }

    /**
     * The label of the last value at the right edge of the pane, in a box of the line colour.
     */
    public void paintPriceLabel(int x, int top, int bottom, int right, boolean left, boolean editable) {
        if (getCanvas() == null || firstPoint && currentY == 0) {
            return;
        }
        long value = getSeries().size() > 0 ? getSeries().valueOf(getSeries().tick(getSeries().size() - 1)) : Long.MAX_VALUE;
        if (value == Long.MAX_VALUE) {
            return;
        }
        CharSequence text = formatPrice(formatValue(value));
        Paint textPaint = new Paint(m_textPaint);
        float width = textPaint.measureText(text, 0, text.length());
        float height = textPaint.getTextSize();
        float y = Math.max(top + height, Math.min(bottom, currentY + height / 2));
        RectF box = new RectF(right - width - 8, y - height, right, y + 4);
        Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(linePaint.getColor());
        getCanvas().drawRoundRect(box, 4, 4, boxPaint);
        textPaint.setColor(getColors().getBackgroundColor() == 0 ? 0xFFFFFFFF : getColors().getBackgroundColor());
        getCanvas().drawText(text, 0, text.length(), right - width - 4, y, textPaint);
    }

    public CharSequence formatPrice(CharSequence price) {
        return price;
    }

    /**
     * A time of the series as the date axis shows it.
     */
    public String formatDate(long time) {
        return DATE_FORMAT.format(new Date(time));
    }
}
