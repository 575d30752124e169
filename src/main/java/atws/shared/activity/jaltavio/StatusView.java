/*
 * Draws a small status marker whose shape follows its color: a red state gives a stroked cross,
 * black gives a stroked small check, and any other color gives a filled circle. The shapes are
 * static paths in a unit square. onDraw calls setSize on every draw, and setSize scales the chosen
 * path into drawPath only when the size has changed. setStatusColor picks the shape and the paint
 * color, and clearing width and height there forces the next draw to rebuild the path.
 */
package atws.shared.activity.jaltavio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.ThemeUtils;

import ui.color.Color2;

public class StatusView extends View {
    public final static int RED_COLOR = Color.parseColor("#AA0000");
    public final static int BLACK_COLOR = Color.parseColor("#000000");

    /**
     * The static paths are shared by all instances and are only passed to addPath with a matrix
     * here.
     */
    public static Path circlePath = new Path();
    static {
        circlePath.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        circlePath.close();
    }
    public static Path octagonPath = new Path();

    static {
        octagonPath.moveTo(0.29f, 0.0f);
        octagonPath.lineTo(0.71f, 0.0f);
        octagonPath.lineTo(1.0f, 0.29f);
        octagonPath.lineTo(1.0f, 0.71f);
        octagonPath.lineTo(0.71f, 1.0f);
        octagonPath.lineTo(0.29f, 1.0f);
        octagonPath.lineTo(0.0f, 0.71f);
        octagonPath.lineTo(0.0f, 0.29f);
        octagonPath.close();
    }

    public static Path checkPath = new Path();
    static {
        checkPath.moveTo(0.1f, 0.4f);
        checkPath.lineTo(0.4f, 1.0f);
        checkPath.lineTo(0.9f, 0.0f);
        checkPath.lineTo(0.4f, 0.7f);
        checkPath.close();
    }
    public static Path squarePath = new Path();
    static {
        squarePath.moveTo(0.0f, 0.0f);
        squarePath.lineTo(0.0f, 1.0f);
        squarePath.lineTo(1.0f, 1.0f);
        squarePath.lineTo(1.0f, 0.0f);
        squarePath.close();
    }
    public static Path smallCheckPath = new Path();
    static {
        smallCheckPath.moveTo(0.15f, 0.6f);
        smallCheckPath.lineTo(0.4f, 0.9f);
        smallCheckPath.lineTo(0.9f, 0.45f);
    }
    public static Path crossPath = new Path();
    static {
        crossPath.moveTo(0.2f, 0.2f);
        crossPath.lineTo(0.8f, 0.75f);
        crossPath.moveTo(0.8f, 0.2f);
        crossPath.lineTo(0.2f, 0.75f);

    }

    public int height = 0;
    public int width = 0;
    public int state = 0;
    final public Path drawPath = new Path();
    final public Paint paint = new Paint();
    // 1 circle, 2 cross, 3 check mark, other values square
    public int shape;
    final public Matrix matrix = new Matrix();


    public final void setSize(int width_, int height_) {
        if (width_ != width || height_ != height) {
            width = width_;
            height = height_;

            matrix.reset();

            drawPath.reset();
            // Line shapes keep their proportions by scaling to the smaller side and centering. For
            // example, 40x20 gives minSize 20, an offset of (10,0) and a stroke width of 2.6.
            // Filled shapes stretch to the full width and height.
            final boolean initLine = (shape == 2 || shape == 3);

            if (initLine) {
                int minSize = Math.min(width, height);
                matrix.postScale(minSize, minSize);
                matrix.postTranslate((width - minSize) / 2.0f, (height - minSize) / 2.0f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.13f * minSize);

                drawPath.addPath((shape == 2) ? crossPath : smallCheckPath, matrix);

            } else {
                paint.setStyle(Paint.Style.FILL);
                matrix.postScale(width, height);
                drawPath.addPath((shape == 1) ? circlePath : squarePath, matrix);
            }
        }
    }

    public void setStatusColor(int state_, boolean initialState_) {
        // Only an initial call with a different state changes the shape. A later setColor keeps
        // the shape and only changes the color.
        if (initialState_ && state != state_) {
            width = height = 0;
            state = state_;
            shape = (state == RED_COLOR) ? 2 : (state == BLACK_COLOR) ? 3 : 1;
        }

        // Only the check shape gets the inverted color, and only when the theme is dark.
        int colorToSet = (shape == 3 && ThemeUtils.isDarkTheme(getContext())) ? Color2.invert(state_) : state_;
        paint.setColor(colorToSet);
        invalidate();
    }

    public StatusView(Context context_, AttributeSet attrs_) {
        super(context_, attrs_);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // For line shapes, setSize replaces this width with 0.13 of the shorter side.
        paint.setStrokeWidth(0.13f);
    }

    @Override
    public void onDraw(Canvas canvas_) {
        setSize(getWidth(), getHeight());
        canvas_.drawPath(drawPath, paint);
    }
    
    public void setColor(int statusColor_) {
        setStatusColor(statusColor_, false);
    }
}
