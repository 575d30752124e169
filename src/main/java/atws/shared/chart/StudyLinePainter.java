/*
 * Paints one study's values either as a connected path or, for the DOT format, as filled circles
 * drawn straight onto the canvas. setupPaint picks the colour and stroke style, computeRadius
 * sizes the dots from the bar width, plotPoint is fed one point at a time and builds the path, and
 * finishPaint strokes the path and resets it. A value of Integer.MAX_VALUE marks a gap, so the
 * next real point starts a new subpath instead of joining the previous one.
 */
package atws.shared.chart;

import resources.StringResources;

import app.resources.DimenRes;

import app.studies.TradePageCounterItem;
import app.studies.ChartPane;
import studies.PointFactory;
import app.studies.PriceFormatter;
import app.studies.SeriesMode;
import app.studies.ValueRow;

import android.graphics.Canvas;
import android.graphics.Paint;

import chart.ChartPaintSettings;

import history.StudyLineData;

/**
 * Draws line or dots of study data 
 *
 */
public class StudyLinePainter extends ChartAreaLine {
	public final static int MAX_WIDTH = StringResources.getDimension(DimenRes.studyDotMaxRadius),
	                        MIN_WIDTH = StringResources.getDimension(DimenRes.studyDotMinRadius);
	
	public       int                        color;
	public final StudyLineData.StudyLineFormat format;
	public       float                      dotRadius;

	public final int lineWidth; //From study settings, multiplied by the line width unit
	/**
	 * Flag to indicate if a point has been plotted since the last gap in the data
	 */
	public       boolean                    hasPendingPoint;

	public StudyLinePainter( TradePageCounterItem pp, int color, StudyLineData.StudyLineFormat format, int lineWidth ) {
		super( pp, true );
		this.color = color;
		this.format = format;
		// For example, a setting of 2 with a unit of 3 px gives a 6 px stroke.
		this.lineWidth = lineWidth * StringResources.getDimension(DimenRes.studyLineWidthUnit);
	}

	@Override
	public void onPrepare(ChartPaintSettings cpSettings, int maxAvailableGap, ChartPane env) {}

	@Override
	public boolean canPaint(ChartPaintSettings cpSettings, float xPos, ChartPane env) { return true; }

	@Override
	public boolean isVisibleAt( ChartPaintSettings cpSettings, float xPos, long horIdx, ChartPane env ) { return true; }

	@Override
	public void onLayoutChanged(int mleft, int mtop, int mright, int mbottom) {}
	
	public StudyLineData.StudyLineFormat getFormat() {
		return format;
	}
	
	@Override
	public void finishPaint( ChartPaintSettings cpSettings, ChartPane env, boolean x ) {
		if( format != StudyLineData.StudyLineFormat.DOT ) { // DOT format stroke each point independently, so it doesn't have any path to drawPath 
			getCanvas().drawPath(path, paint);
		}
		// The reset runs for every format, so each paint pass starts from an empty path.
		resetPath();
	}
	
	@Override
	public void setupPaint( int cw, int ch, int paddingLeft, int paddingRight, float visibleLinesCount ) {
		super.setupPaint(cw, ch, paddingLeft, paddingRight, visibleLinesCount);
		// -1 means no color was given, so the default line color is used
		if (color == -1) {
		    color = getColors().getDefaultLineColor();
		}
		paint.setColor(color);
		// Dots are filled and get no stroke width; the other formats draw only the outline, using
		// the scaled lineWidth.
		if (format == StudyLineData.StudyLineFormat.DOT) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(lineWidth);
		}
	}
	
	@Override
	public PriceFormatter createPoint(long pos, long val) {
		return PointFactory.createForLine(pos, val, null);
	}
	
	@Override
	public int getColor( ValueRow pf, boolean prevPoint ) {
		return color;
	}

	/**
	 * The middle argument is ignored; value is used directly as the y pixel coordinate.
	 */
	@Override
	public void plotPoint( float xPos, int unused, int value) {
		if( value == Integer.MAX_VALUE ) {
			hasPendingPoint = false;
		} else {
			Canvas canvas = getCanvas();
			if( format == StudyLineData.StudyLineFormat.DOT ) {
				canvas.drawCircle( xPos, value, dotRadius, paint);
			} else {
				// The very first point always begins the path with moveTo, whatever
				// hasPendingPoint holds.
				if( firstPoint ) {
					lastX = xPos;
					path.moveTo(xPos, value);
					firstPoint = false;
				} else {
					// After a gap hasPendingPoint is false, so the line is not drawn across it;
					// for example, values 10, MAX_VALUE, 20 give two separate subpaths.
					if (hasPendingPoint) {
						path.lineTo(xPos, value);
					} else {
						path.moveTo(xPos, value);	
					}
				}	
			}
			hasPendingPoint = true;
		}
		// currentX advances for gap values too.
		currentX = xPos;
	}
	
	@Override
	public boolean computeRadius( ChartPaintSettings cpSettings, SeriesMode series, ChartPane env ) {
		// Half the bar width, clamped between MIN_WIDTH and MAX_WIDTH; for example, with limits 2
		// and 6 a bar width of 20 gives 10, which is clamped to 6.
		dotRadius = (float)Math.min(Math.max( (env.getBarWidth()/2.0), MIN_WIDTH ), MAX_WIDTH);
		// The series passed in is ignored: the ZERO_BAR format maps to the ZERO_BAR mode and every
		// other format uses DEFAULT.
		return super.computeRadius(cpSettings, format == StudyLineData.StudyLineFormat.ZERO_BAR ? SeriesMode.ZERO_BAR : SeriesMode.DEFAULT, env);
	}
}
