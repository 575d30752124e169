/*
 * A row text cell that sizes itself as a percentage of a column width, shrinks its text to fit,
 * and draws a tick arrow or dot. onMeasure picks a width from columnWidth, from widthSource or
 * from the screen, and computeWidth turns it into measuredColumnWidth and textAreaWidth.
 * updateTextLayout then fits the text into that area and records measuredTextWidth, which
 * measureWidth reports. setText formats pips with precision, refits the text and stores the masked
 * text. When an overlay painter exists, measure, layout, draw, invalidate and setText are each
 * timed by it.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.ExtendedStatsOverlay;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;
import app.resources.ColorIds;

import contract.Tick;

import utils.StringUtils;
import utils.StringVector;

public class FixedColumnTextView extends PrivacyModeTextView implements IntListener, BackgroundDrawable.BackgroundHost {
	
	public final boolean hasPainter;
	public final ExtendedStatsOverlay painter;
	
	public int columnWidth;
	public int offset;
	
	public int measuredColumnWidth;
	public int textAreaWidth;
	
	public int percent;
	public int tickOffset;
	public int tickSpacing;
	
	public Integer upTickColor;
	public Integer downTickColor;
	
	public Tick tick;
	public float fontSize;
    public boolean decorated;
	
	public CountProvider widthSource;
	public int lastMeasuredWidth;
	public float measuredTextWidth;
	
	/**
	 * Both 0 and Integer.MAX_VALUE mean "no value", for percent as well as for the measured width.
	 */
	public static boolean isUnset(final int value) {
		return value == 0 || value == Integer.MAX_VALUE;
	}

	// Instance

	{
		measuredColumnWidth = 0;
		tick = Tick.NONE;
		painter = ExtendedStatsOverlay.createExtended(
				-65281);
		// Cached once so each hook can skip the overlay cheaply when it wasn't created.
		hasPainter = painter != null;
	}

	public FixedColumnTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Public api
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public void setPercent(int percent) {
		this.percent = percent;
	}
	
	public void setTickOffset(int tickOffset) {
		this.tickOffset = tickOffset;
	}
	
	public void setTickSpacing(int tickSpacing) {
		this.tickSpacing = tickSpacing;
	}

	public void setColumnWidth(int width) {
		columnWidth = width;
	}
	
    public void setDecorated(boolean decorated) {
        // The new value is passed to applyDecoration explicitly, so it can be stored afterwards.
        if (decorated != this.decorated) {
            applyDecoration(true, decorated, getTick());
            this.decorated = decorated;
        }
    }
    
    public boolean isDecorated() {
        return decorated;
    }
    
	public String fitToLongestLine(String text) {
		// Text without a newline is returned as is. Otherwise the widest line under the current
		// paint is returned, and a tie keeps the earlier line.
		if (text.indexOf("\n") == -1) {
			return text;
		}
		
		StringVector parts = StringUtils.splitToList(text, "\n");
		Paint paint = getPaint();
		
		int maxIndex = 0;
		for (int i = 1; i < parts.size(); i++) {
			if (paint.measureText(parts.getString(i)) > paint.measureText(parts.getString(maxIndex))) {
				maxIndex = i;
			}
		}
		return parts.getString(maxIndex);
	}
	
	public void setWidthSource(CountProvider provider) {
		widthSource = provider;
	}
	
	public float getMeasuredTextWidth() {
		return measuredTextWidth;
	}
	
	/**
	 * Measure text and update the text layout
	 */
	public final void updateTextLayout(final CharSequence text, final boolean decorated, final Tick tick) {
		// Edit mode and null text leave the layout and measuredTextWidth unchanged.
		if (isInEditMode() || text == null) {
			return;
		}

		final String content = text.toString();

		int viewWidth = textAreaWidth;
		

		// Decoration space is taken off the text area, leaving room for the arrow (decorated) or
		// for dots on both sides (a decorating tick).
		if (decorated) {
			getPaint().setTextSize(ColumnDrawHelper.fixedWidth);
			viewWidth -= ColumnDrawHelper.fixedWidth + tickSpacing * 2;
		} else if (tick.decorate()) {
			viewWidth -= ColumnDrawHelper.paddedWidth * 2 + tickSpacing * 2;
		}
		// A nonzero fontSize is applied after the decorated size, so it wins over that size.
		if (getPaint() != null && fontSize != 0) {
			getPaint().setTextSize(fontSize);
		}

		// Only the widest line is used for fitting, but measuredTextWidth measures the whole
		// content with the final paint size.
		BaseUIUtil.fitTextToView(this, fitToLongestLine(content), viewWidth, getMaxLines());
		measuredTextWidth = getPaint().measureText(content);
	}

	public final void applyDecoration(boolean measuredChange, boolean cellDecorated, Tick tick) {
		if (measuredChange) {
			updateTextLayout(getText(), cellDecorated, tick);
			invalidate();
		}
	}
	
	public float getFontSize() {
		return fontSize;
	}
	
	public void setFontSize(float textSize) {
		fontSize = textSize;
	}

	public final Tick getTick() {
		return tick == null ? Tick.NONE : tick;
	}
	
	public void setTick(Tick tick) {
		if (tick == null) {
			tick = Tick.NONE;
		}

		// Text is refit only when the tick object changes; colors are read from the theme once and
		// then cached.
		applyDecoration(tick != this.tick, decorated, tick);

		this.tick = tick;
		if (tick.decorate()) {
			if (upTickColor == null) {
				upTickColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.upTickColor);
			}
			if (downTickColor == null) {
				downTickColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.downTickColor);
			}
		}
	}
	
	/**
	 * Compute column width for given entire width (use column percent)
	 */
	public final void computeWidth(final int width) {
		if (isUnset(percent)) {
			measuredColumnWidth = 0;
			textAreaWidth = 0;
		} else {
			// Example: width 1000, percent 25 and offset 10 give 260; 6% of that is 15 after
			// truncation, so with 4 px padding on each side textAreaWidth is 260 - 15 - 8 = 237.
			measuredColumnWidth = width * percent / 100 + offset;
			
			// Text area leaves 6% of the column width and the horizontal padding free
			textAreaWidth = measuredColumnWidth - (int) (measuredColumnWidth * 0.06d)
					- getPaddingLeft() - getPaddingRight();
		}
	}
	
	@Override
	public float measureWidth() {
		return getMeasuredTextWidth();
	}
	
	public int precision;
	@Override
	public void onValueSelected(int newValue) {
		// A new precision re-sets the text, so setText reformats it with that precision.
		if (precision != newValue) {
			precision = newValue;
			setText(getText().toString());
		}
	}

	// View
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hasPainter) {
			painter.drawStatsAt(canvas, this, false);
		}
	}
	
	@Override
    public TextView getTextViewForBg() {
        return this;
    }
	
	@Override
    public void invalidate() {
		if (hasPainter) {
			painter.invalidateStat.start();
		}
        super.invalidate();
		if (hasPainter) {
			painter.invalidateStat.stop();
		}
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		if (hasPainter) {
			painter.dispatchStat.start();
		}
		super.onDraw(canvas);

        if (decorated) {
			ColumnDrawHelper.drawArrow(this, canvas, ColumnDrawHelper.fixedWidth, tickOffset);
        } else if (getTick().decorate()) {
			ColumnDrawHelper.drawDot(
					this, canvas, ColumnDrawHelper.paddedWidth, getTick().up() ? upTickColor : downTickColor, tickSpacing);
		}
		if (hasPainter) {
			painter.dispatchStat.stop();
		}
	}
	
	@Override
	public void onLayout(boolean changed, int left, int t, int r, int b) {
		if (hasPainter) {
			painter.layoutStat.start();
		}
		super.onLayout(changed, left, t, r, b);
		if (hasPainter) {
			painter.layoutStat.stop();
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (hasPainter) {
			painter.measureStat.start();
		}

		// Width sources in order of priority: an explicit columnWidth, then widthSource only when
		// its count has changed, then the screen width only while nothing is set yet.
		if (columnWidth > 0) {
			// Column layout contains this field
			computeWidth(columnWidth);
		} else if (widthSource != null && lastMeasuredWidth != widthSource.count()) {
			// Column layout offers a width source
			computeWidth(View.MeasureSpec.getSize(widthSource.count()));
			lastMeasuredWidth = widthSource.count();
		} else if (isUnset(measuredColumnWidth)) {
			// Last resort fallback
			computeWidth(ScreenMetrics.getWidth(getContext()));
		}
		if (!isUnset(measuredColumnWidth)){
		    updateTextLayout(getText(), decorated, getTick());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only the width is overridden; the height measured by the TextView is kept.
		if (!isUnset(measuredColumnWidth)) {
			setMeasuredDimension(measuredColumnWidth, getMeasuredHeight());
		}
		if (hasPainter) {
			painter.measureStat.stop();
		}
	}
	
	@Override
    public void setText(CharSequence text, BufferType type) {
		if (hasPainter) {
			painter.titleStat.start();
		}
		// Layout is computed from the formatted text before masking, while the stored text is the
		// masked version.
		text = BaseUIUtil.formatPipsSpanRight(text, precision);
		updateTextLayout(text, decorated, getTick());

		super.setText(maskText(text), type);
		if (hasPainter) {
			painter.titleStat.stop();
		}
    }
}
