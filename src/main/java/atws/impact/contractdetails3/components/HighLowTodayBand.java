package atws.impact.contractdetails3.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.logging.StringUtils;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

/**
 * A range band: a track from the low to the high of a range, the part between two values filled
 * (green when it goes up, red when it goes down, accent for a plain amount like volume), and up to
 * two marked values whose labels sit on the line below the track. Double.MAX_VALUE stands for a
 * missing value; a band without low or high shows the empty track only.
 */
public class HighLowTodayBand extends View {

    public static final float SIDE_PADDING = 10 * BaseUIUtil.getScaleFactor();
    public static final float BOTTOM_PADDING = 4 * BaseUIUtil.getScaleFactor();
    public static final float TRACK_HEIGHT = 4 * BaseUIUtil.getScaleFactor();
    public static final float MARKER_HEIGHT = 12 * BaseUIUtil.getScaleFactor();
    public static final float MARKER_WIDTH = 2 * BaseUIUtil.getScaleFactor();
    public static final float LABEL_TEXT_SIZE = 12 * BaseUIUtil.getScaleFactor();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private double min = Double.MAX_VALUE;
    private double max = Double.MAX_VALUE;
    private double fillFrom = Double.MAX_VALUE;
    private double fillTo = Double.MAX_VALUE;
    private double firstMarker = Double.MAX_VALUE;
    private CharSequence firstMarkerLabel;
    private double secondMarker = Double.MAX_VALUE;
    private CharSequence secondMarkerLabel;
    private boolean amountBand;
    private String label;

    public HighLowTodayBand(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextSize(LABEL_TEXT_SIZE);
    }

    /**
     * Sets the range and redraws.
     *
     * @param min          end of the track at the leading edge (the low end, but see updateData)
     * @param max          end of the track at the trailing edge
     * @param fillFrom     where the filled part starts
     * @param fillTo       where the filled part ends
     * @param firstMarker  first marked value, with its label below the track
     * @param secondMarker second marked value, with its label below the track
     * @param amountBand   true for an amount (like volume): the fill takes the accent colour
     *                     instead of the up or down colour
     * @param label        the band's name (like "Today")
     */
    public void update(double min, double max, double fillFrom, double fillTo, double firstMarker, CharSequence firstMarkerLabel,
                       double secondMarker, CharSequence secondMarkerLabel, boolean amountBand, String label) {
        this.min = min;
        this.max = max;
        this.fillFrom = fillFrom;
        this.fillTo = fillTo;
        this.firstMarker = firstMarker;
        this.firstMarkerLabel = firstMarkerLabel;
        this.secondMarker = secondMarker;
        this.secondMarkerLabel = secondMarkerLabel;
        this.amountBand = amountBand;
        this.label = label;
        requestLayout();
        invalidate();
    }

    /**
     * Same as update.
     */
    public void setRange(double min, double max, double fillFrom, double fillTo, double firstMarker, CharSequence firstMarkerLabel,
                         double secondMarker, CharSequence secondMarkerLabel, boolean amountBand, String label) {
        update(min, max, fillFrom, fillTo, firstMarker, firstMarkerLabel, secondMarker, secondMarkerLabel, amountBand, label);
    }

    /**
     * Like update, with end1 at the leading edge and end2 at the trailing edge, whichever is higher: where a
     * subclass draws its first and second texts (HighLowTodayBand4 hands the day's high first).
     */
    public void updateData(double end1, double end2, double fillFrom, double fillTo, double firstMarker, CharSequence firstMarkerLabel,
                           double secondMarker, CharSequence secondMarkerLabel, boolean amountBand, String label) {
        update(end1, end2, fillFrom, fillTo, firstMarker, firstMarkerLabel, secondMarker, secondMarkerLabel, amountBand, label);
    }

    public boolean isPaddingEnabled() {
        return true;
    }

    public int getTextColor() {
        return BaseUIUtil.getThemeColor(getContext(), R.attr.secondary_text);
    }

    public boolean hasLabel() {
        return label != null;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Whether the band's name is drawn at the start of the label line.
     */
    public boolean isTodayLabelShown() {
        return false;
    }

    /**
     * The label line is there when a marker has a label, or the band's name is shown.
     */
    public boolean isSecondLineAllowed() {
        return StringUtils.isNotEmpty(firstMarkerLabel) || StringUtils.isNotEmpty(secondMarkerLabel)
                || (isTodayLabelShown() && hasLabel());
    }

    public boolean isSecondLineVisible() {
        return isSecondLineAllowed();
    }

    public StaticLayout.Builder createLayoutBuilder(CharSequence text, int width, TextPaint textPaint) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(width, 0))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setMaxLines(1)
                .setIncludePad(false);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        float height = getPaddingTop() + MARKER_HEIGHT + getPaddingBottom() + (isPaddingEnabled() ? BOTTOM_PADDING : 0);
        if (isSecondLineVisible()) {
            height += labelPaint.descent() - labelPaint.ascent();
        }
        // A band with texts above it (see subclasses) needs room for one more line.
        if (isTodayLabelShown()) {
            height += labelPaint.descent() - labelPaint.ascent();
        }
        setMeasuredDimension(width, resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float horPadding = isPaddingEnabled() ? SIDE_PADDING : 0;
        float left = horPadding;
        float right = getWidth() - horPadding;
        float lineHeight = labelPaint.descent() - labelPaint.ascent();
        float trackCenter = getPaddingTop() + (isTodayLabelShown() ? lineHeight : 0) + MARKER_HEIGHT / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BaseUIUtil.getThemeColor(getContext(), R.attr.impactDivider));
        canvas.drawRect(left, trackCenter - TRACK_HEIGHT / 2, right, trackCenter + TRACK_HEIGHT / 2, paint);

        boolean hasRange = !isMissing(min) && !isMissing(max) && max != min;
        if (hasRange && !isMissing(fillFrom) && !isMissing(fillTo)) {
            int colorAttr = amountBand ? R.attr.impact_accent : (fillTo >= fillFrom ? R.attr.impact_positive : R.attr.impact_negative);
            paint.setColor(BaseUIUtil.getThemeColor(getContext(), colorAttr));
            float x1 = position(fillFrom, left, right);
            float x2 = position(fillTo, left, right);
            canvas.drawRect(Math.min(x1, x2), trackCenter - TRACK_HEIGHT / 2, Math.max(x1, x2), trackCenter + TRACK_HEIGHT / 2, paint);
        }

        labelPaint.setColor(getTextColor());
        float labelBaseline = trackCenter + MARKER_HEIGHT / 2 - labelPaint.ascent();
        if (hasRange) {
            paint.setColor(BaseUIUtil.getThemeColor(getContext(), R.attr.primary_text));
            drawMarker(canvas, firstMarker, firstMarkerLabel, left, right, trackCenter, labelBaseline);
            drawMarker(canvas, secondMarker, secondMarkerLabel, left, right, trackCenter, labelBaseline);
        }
        if (isTodayLabelShown() && StringUtils.isNotEmpty(label)) {
            float labelWidth = labelPaint.measureText(label);
            float x = BaseUIUtil.isRtlLayout() ? right - labelWidth : left;
            canvas.drawText(label, x, getPaddingTop() - labelPaint.ascent(), labelPaint);
        }
    }

    private void drawMarker(Canvas canvas, double value, CharSequence markerLabel, float left, float right, float trackCenter, float labelBaseline) {
        if (isMissing(value)) {
            return;
        }
        float x = position(value, left, right);
        canvas.drawRect(x - MARKER_WIDTH / 2, trackCenter - MARKER_HEIGHT / 2, x + MARKER_WIDTH / 2, trackCenter + MARKER_HEIGHT / 2, paint);
        if (isSecondLineVisible() && StringUtils.isNotEmpty(markerLabel)) {
            float textWidth = labelPaint.measureText(markerLabel, 0, markerLabel.length());
            // Centred under the marker, kept inside the track's ends.
            float textX = Math.max(left, Math.min(x - textWidth / 2, right - textWidth));
            canvas.drawText(markerLabel, 0, markerLabel.length(), textX, labelBaseline, labelPaint);
        }
    }

    /**
     * The x of a value on the track; values outside the range stick to its ends. min stands at the
     * leading edge: the left, or the right in right-to-left layouts.
     */
    private float position(double value, float left, float right) {
        double ratio = (value - min) / (max - min);
        ratio = Math.max(0, Math.min(1, ratio));
        float offset = (float) (ratio * (right - left));
        return BaseUIUtil.isRtlLayout() ? right - offset : left + offset;
    }

    private static boolean isMissing(double value) {
        return value == Double.MAX_VALUE || Double.isNaN(value);
    }
}
