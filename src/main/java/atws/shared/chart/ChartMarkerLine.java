/*
 * Draws a price line with a dashed level at the held position and a pin at the latest point.
 * getPositionValue turns the record's position text into the scaled long used by the y scale, but
 * only for the 1d bar size; updateRange widens the range to include it and paintLevel draws it
 * across the given x span. finishPaint adds the pin and an optional shadow around the parent's
 * line drawing, and the format methods choose date patterns by bar size and attach the record's
 * currency to prices.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import app.resources.DimenRes;
import app.studies.CaptureState;
import app.studies.ChartPane;
import app.studies.TradePageCounterItem;
import app.studies.ValueRange;
import app.logging.StringUtils;
import resources.AndroidResources;

import atws.shared.util.BaseUIUtil;

import chart.ChartPaintSettings;

import control.AppType;
import control.PriceRule;
import control.Record;

import java.util.Date;

import utils.DateUtils2;

public class ChartMarkerLine extends LinePathPainter {

    /**
     * Dash pattern of 5 on and 5 off, shared by all instances.
     */
    public static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[]{5, 5}, 0);

    public final boolean showShadow;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Record record;
    public final String barSize;

    public ChartMarkerLine(TradePageCounterItem tradePageCounterItem, Record r, String period) {
        super(tradePageCounterItem, false, null);

        record = r;
        this.barSize = period;

        setLineWidth(AndroidResources.getDimensionPixelSize(DimenRes.chart_marker_line_width));
        paint.setPathEffect(DASH_EFFECT);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        // Fixed at construction from the app type check.
        showShadow = !AppType.hsbc();
    }

    @Override
    public void paintLevel(int fromX, int toX, CaptureState yScaler) {
        // paint the position level line
        Long position = getPositionValue();
        // Nothing is drawn when there is no position value, for example for any bar size other
        // than 1d.
        if (position != null) {
            int y = yScaler.toY(position);
            paint.setColor(getColors().getMarkerColor());
            Canvas c = getCanvas();
            c.drawLine(fromX, y, toX, y, paint);
        }
    }

    @Override
    public void updateRange(ValueRange yScaler, int count, int fromIndex) {
        super.updateRange(yScaler, count, fromIndex);
        Long val = getPositionValue();
        // A zero position is left out so a flat position does not stretch the range down to zero.
        if (val != null && val != 0) {
            yScaler.include(val, val);
        }
    }

    public final Long getPositionValue() {
        // Returns null unless the bar size is 1d, a price rule exists, the position text is
        // non-empty and it parses; e.g. a parsed 1.5 with multiplier 100 gives 150, and the cast
        // truncates any fraction toward zero.
        if (StringUtils.areEqual(barSize, "1d")) {

            TradePageCounterItem tradePageCounterItem = getItem();
            PriceRule priceRule = tradePageCounterItem.getPriceRule();
            if (priceRule != null) {
                String positionStr = record.getPosition();
                if (StringUtils.isNotEmpty(positionStr)) {
                    Double position = priceRule.parseBoxed(positionStr);
                    if (position != null) {
                        long multiplier = tradePageCounterItem.getMultiplier();
                        return (long) (position * multiplier);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void finishPaint(ChartPaintSettings chartPaintSettings, ChartPane yScaler, boolean isUpdate) {

        int pinColor = getColors().getLineColor();
        // The pin is drawn only on updates with a non-empty line: a halo at alpha 90 of radius 2.8
        // line widths under a solid dot of 1.6; width 4 gives radii 11.2 and 6.4.
        if (isUpdate && !linePath.isEmpty()) {
            Canvas c = getCanvas();
            float smallR = getLineWidth() * 1.6f;
            float bigR = getLineWidth() * 2.8f;

            linePaint.setStyle(Paint.Style.FILL);

            linePaint.setColor(BaseUIUtil.withAlpha(pinColor, 90));
            c.drawOval(currentX - bigR, currentY - bigR, currentX + bigR, currentY + bigR, linePaint);

            linePaint.setColor(pinColor);
            c.drawOval(currentX - smallR, currentY - smallR, currentX + smallR, currentY + smallR, linePaint);
            linePaint.setStyle(Paint.Style.STROKE); // restore default
        }
        // The shadow is set only around the parent's drawing and cleared afterwards so later uses
        // of linePaint draw without it.
        if (showShadow) {
            linePaint.setShadowLayer(15, 2, 10, BaseUIUtil.withAlpha(pinColor, 90));
            super.finishPaint(chartPaintSettings, yScaler, isUpdate);
            linePaint.setShadowLayer(0, 0, 0, 0);
        } else {
            super.finishPaint(chartPaintSettings, yScaler, isUpdate);
        }
    }

    @Override
    public String formatDate(long x) {
        // Bar sizes ending in d or w, and 1m, use the day-month-time format; every other bar size
        // uses day-month-year.
        if (barSize.endsWith("d") || barSize.endsWith("w") || barSize.equals("1m")) {
            return DateUtils2.dayMonthTimeFormat.format(new Date(x));
        } else {
            return DateUtils2.dayMonthYearFormat.format(new Date(x));
        }

    }

    /**
     * Left empty, so no price label is painted for this line.
     */
    @Override
    public void paintPriceLabel(int x, int top, int bottom, int right, boolean left, boolean editable) {

    }

    @Override
    public CharSequence formatPrice(CharSequence str) {
        // USD gets a leading dollar sign, any other currency its code after the number; both
        // results are wrapped for bidirectional text.
        String currency = record.getCurrency();
        if (StringUtils.areEqual(currency, "USD")) {
            return BaseUIUtil.wrapWithBidi("$" + str);
        } else {
            return BaseUIUtil.wrapWithBidi(str + " " + currency);
        }
    }

}
