/*
 * Draws a filled triangle over the drawable's bounds, with its apex at the middle of the edge the
 * direction names and its base along the opposite edge. One reused path is rebuilt from the
 * current bounds and direction on every draw, so setColor and setDirection show from the next draw
 * on. A stroke colour given at construction adds an outline of width 2 over the fill.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import atws.shared.ui.BaseDrawable;

/**
 * A filled triangle that fills its bounds and points to one side, with an optional outline.
 */
public class TriangleDrawable extends BaseDrawable {

    public enum Direction {
        NORTH, SOUTH, EAST, WEST
    }

    private final Paint m_fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path m_path = new Path();
    /**
     * Null means no outline; only the constructor sets it.
     */
    private Integer m_strokeColor;
    private Direction m_direction = Direction.NORTH;

    public TriangleDrawable() {
        this(Color.BLACK);
    }

    public TriangleDrawable(int color) {
        this(color, null);
    }

    public TriangleDrawable(int color, Integer strokeColor) {
        m_fillPaint.setStyle(Paint.Style.FILL);
        m_fillPaint.setColor(color);
        m_strokePaint.setStyle(Paint.Style.STROKE);
        m_strokePaint.setStrokeWidth(2);
        m_strokeColor = strokeColor;
    }

    public void setColor(int color) {
        m_fillPaint.setColor(color);
    }

    public void setDirection(Direction direction) {
        m_direction = direction;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The path object is reused, so it must be emptied first or each draw would add another
        // triangle to it.
        m_path.reset();
        // Example with bounds (0,0)-(20,10) and SOUTH: the points are (0,0), (20,0) and (10,10),
        // so the apex points down.
        switch (m_direction) {
            case SOUTH:
                m_path.moveTo(b.left, b.top);
                m_path.lineTo(b.right, b.top);
                m_path.lineTo(b.exactCenterX(), b.bottom);
                break;
            case EAST:
                m_path.moveTo(b.left, b.top);
                m_path.lineTo(b.right, b.exactCenterY());
                m_path.lineTo(b.left, b.bottom);
                break;
            case WEST:
                m_path.moveTo(b.right, b.top);
                m_path.lineTo(b.left, b.exactCenterY());
                m_path.lineTo(b.right, b.bottom);
                break;
            case NORTH:
            default:
                m_path.moveTo(b.left, b.bottom);
                m_path.lineTo(b.exactCenterX(), b.top);
                m_path.lineTo(b.right, b.bottom);
                break;
        }
        // Closing adds the edge back to the start point, so the outline covers all three sides.
        m_path.close();
        // The fill is drawn first so the outline lies on top of it.
        canvas.drawPath(m_path, m_fillPaint);
        if (m_strokeColor != null) {
            // The stroke paint gets its colour only here, just before it is used.
            m_strokePaint.setColor(m_strokeColor);
            canvas.drawPath(m_path, m_strokePaint);
        }
    }
}
