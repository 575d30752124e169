/*
 * Paints the trader's order and condition lines over a chart pane and keeps the y scale wide
 * enough to show them. adjustYScale widens the pane's CaptureState to cover every known line price
 * plus any extra range from the trader and recomputes the grid segment. paint lays out each line,
 * splits the lines into exit-strategy orders, orders, other lines and the selected line, and
 * merges overlapping order labels into group lines. It draws them in that order inside a clip,
 * then hands the drawn list back to the trader so the next paint can carry touched states over to
 * new groups.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.studies.CaptureState;
import app.studies.ChartPane;
import app.studies.TradePageCounterItem;

import atws.shared.util.BaseUIUtil;

import chart.ChartPaintSettings;
import chart.ChartPaintUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.CommonUtils2;

public class ChartTraderPainter {
    /**
     * Supplies the lines, mode, multiplier and state that this painter reads and updates.
     */
    public final ChartDebug trader;

    public final Paint fillPaint = new Paint();
    public final Paint shadowPaint = new Paint();
    public final Paint glowPaint = new Paint();
    public final Paint dashedPaint = new Paint();

    /**
     * Scratch output for getExtraPriceRange, reused on each call: index 0 widens the upper bound,
     * index 1 the lower.
     */
    public final double[] priceRange = new double[2];

    public ChartTraderPainter(ChartDebug trader) {
        this.trader = trader;

        fillPaint.setAntiAlias(true);
        Paint.Style style = Paint.Style.FILL_AND_STROKE;
        fillPaint.setStyle(style);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(style);
        // Offset shadow of radius 5 in black at alpha 128; glowPaint below uses radius 13 with no
        // offset, giving an even halo.
        shadowPaint.setShadowLayer(5, 2, 2, BaseUIUtil.withAlpha(Color.BLACK, 128));

        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(style);
        glowPaint.setShadowLayer(13, 0, 0, BaseUIUtil.withAlpha(Color.BLACK, 110));

        dashedPaint.setAntiAlias(true);
        dashedPaint.setColor(BaseUIUtil.withAlpha(Color.GRAY, 180));
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(3);
        // DASH_EFFECT is static, so it is set at class load before any constructor runs even
        // though it is declared further down.
        dashedPaint.setPathEffect(DASH_EFFECT);
    }

    public boolean onTouchEvent(MotionEvent ev, PointF pointF) {
        return trader.onTouchEvent(ev, pointF);
    }

    /**
     * With untouchedOnly true, an active line that has already been touched counts as no active
     * line.
     */
    public boolean hasActiveLine(boolean untouchedOnly) {
        ChartTraderLine line = trader.getActiveLine();
        return line != null && (!untouchedOnly || !line.isTouched());
    }

    /**
     * Adjusts the Y scale so that all trader lines are visible.
     */
    public void adjustYScale(ChartPane yScaler, float dp, final TradePageCounterItem item) {
        List<ChartTraderLine> traderLines = trader.getLines();
        int size = traderLines.size();
        if (size == 0) {
            return;
        }
        // minY is the top pixel and maxY the bottom; the margin of 1.8 dp keeps line prices off
        // the pane edges.
        int minY = yScaler.getTopY();
        int maxY = yScaler.getBottomY();
        boolean debug = ChartDebug.isDebug();
        if (debug) {
            CommonUtils2.logInfo("ChartTraderPainter.adjustYScaler() lines.num=" + size + "; topY=" + minY + "; bottomY=" + maxY);
        }
        final float margin = 1.8f * dp;
        long multiplier = trader.getPriceMultiplier();
        CaptureState capture = yScaler.getYScale();
        // Prices at the top and bottom inside the margin; scaled values are divided by the
        // multiplier, e.g. 12345 with multiplier 100 gives 123.45.
        double maxFitPrice = (double) capture.toValue((float) minY + margin) / (double) multiplier;
        double minFitPrice = (double) capture.toValue((float) maxY - margin) / (double) multiplier;
        if (debug) {
            CommonUtils2.logInfo(" maxFitPrice=" + maxFitPrice + "; minFitPrice=" + minFitPrice);
        }
        double maxPrice = maxFitPrice;
        double minPrice = minFitPrice;

        // The range only grows: it starts at the visible fit range and each known price outside it
        // moves one bound.
        for (int ind = 0; ind < size; ind++) {
            ChartTraderLine line = traderLines.get(ind);
            double price = line.getPriceOrChanged();
            if (debug) {
                CommonUtils2.logInfo("  [" + ind + "] getPriceOrChanged=" + price);
            }
            if (price == Double.MAX_VALUE) {
                // the line has no known price
                continue;
            }
            if (price > maxPrice) {
                maxPrice = price;
            }
            if (price < minPrice) {
                minPrice = price;
            }
        }
        if (debug) {
            CommonUtils2.logInfo(" maxPrice=" + maxPrice + "; minPrice=" + minPrice);
        }
        // widen the range by the extra price range provided by the trader
        if (trader.getExtraPriceRange(item, priceRange)) {
            maxPrice = Math.max(maxPrice, priceRange[0]);
            minPrice = Math.min(minPrice, priceRange[1]);
        }
        // Nothing changes when every line and the extra range already fit, since the bounds then
        // still equal the fit prices exactly.
        if (maxPrice != maxFitPrice || minPrice != minFitPrice) {
            if (debug) {
                CommonUtils2.logInfo("  yScaler need adjustment");
            }
            // Prices return to scaled longs, rounded, and the new scale is built from them and the
            // margin-inset pixels.
            long max = Math.round(maxPrice * multiplier);
            long min = Math.round(minPrice * multiplier);
            long topY1 = (long) ((float) minY + margin);
            long bottomY1 = (long) ((float) maxY - margin);
            CaptureState candidate = new CaptureState(min, max, topY1, bottomY1, true);
            yScaler.setYScale(candidate);
            // Values at the full pane edges under the new scale give the span used for the grid
            // segment.
            long adjustedMinY = candidate.toValue((float) minY);
            long adjustedMaxY = candidate.toValue((float) maxY);
            long chartRange = 0;
            int intervalsNum = trader.getYAxisIntervals();
            // Zero intervals leave chartRange 0 instead of dividing by zero; multiplier 100 with 4
            // intervals gives 25, with 3 gives 33 after integer division.
            if (intervalsNum != 0) {
                chartRange = multiplier / intervalsNum;
            }
            long ySegment = ChartPaintUtils.calculateYSegment(yScaler.getScaleMode(), adjustedMinY, adjustedMaxY, dp, chartRange);
            // The old segment is only read for the debug log.
            long oldYSegment = yScaler.getYSegment();
            if (debug) {
                CommonUtils2.logInfo("   oldYSegment=" + oldYSegment + "; new ySegment=" + ySegment);
            }
            yScaler.setYSegment(ySegment);
        }
    }

    /**
     * Sorts toDraw in place by price, highest first, then walks it and merges each line whose rect
     * intersects the running group rect. conditions are the previously painted lines, used only to
     * carry touched state. Returns a new list where single lines stay as they are and merged runs
     * become GroupLines.
     */
    public final List<ChartTraderLine> sortAndGroup(List<ChartTraderLine> toDraw, List<ChartTraderLine> conditions) {

        Collections.sort(toDraw, new Comparator<ChartTraderLine>() {
            @Override
            public int compare(ChartTraderLine lhs, ChartTraderLine rhs) {
                return Double.compare(rhs.getPriceOrChanged(), lhs.getPriceOrChanged());
            }
        });
        // combine lines that are too close to each other into groups
        List<ChartTraderLine> orderLines = new ArrayList<>();
        List<ChartTraderLine> lines = new ArrayList<>();
        RectF lastRect = new RectF();
        for (ChartTraderLine nextLine : toDraw) {
            RectF nextRect = nextLine.getRect();
            if (RectF.intersects(nextRect, lastRect)) {
                lines.add(nextLine);
                // Moves lastRect to the mean centre of the group so the next overlap test uses the
                // group's position.
                centerLines(lines, lastRect);
            } else {
                // A gap closes the current group: it is flushed into orderLines and the next line
                // starts a new one.
                groupLines(orderLines, lines, lastRect, conditions);

                lines = new ArrayList<>();
                lines.add(nextLine);
                lastRect.set(nextRect);
            }
        }
        // Flushes the last group, which the loop leaves open.
        groupLines(orderLines, lines, lastRect, conditions);
        return orderLines;
    }

    public final void groupLines(List<ChartTraderLine> resultLines, List<ChartTraderLine> lines, RectF lastRect, List<ChartTraderLine> conditions) {
        if (lines.isEmpty()) {
            return;
        }
        ChartTraderLine line = lines.get(0);
        if (lines.size() > 1) {
            // Ids are negative and follow output position, counting single lines too: first entry
            // -1, third -3, so a group in the same position as in the previous paint gets the same
            // id.
            long groupId = -(resultLines.size() + 1);
            ChartTraderLine newLine = new ChartTraderLine.GroupLine(lines, groupId);
            // The group takes the merged rect and the first, highest-priced line's display state
            // and label position.
            newLine.getRect().set(lastRect);
            newLine.setDisplayState(line.getDisplayState());
            newLine.setLabelPosition(line.getLabelPosition());
            resultLines.add(newLine);

            if (conditions != null) {
                for (ChartTraderLine conditionLine : conditions) {
                    if (conditionLine.getType() != ChartTraderLineType.orders_group || !(conditionLine instanceof ChartTraderLine.GroupLine)) {
                        continue;
                    }
                    Long groupId2 = conditionLine.getGroupId();
                    if (groupId2 == null || groupId2 != groupId) {
                        continue;
                    }
                    ChartTraderLine.GroupLine condGroup = (ChartTraderLine.GroupLine) conditionLine;
                    List<ChartTraderLine> condLines = condGroup.getLines();
                    // Touched state is copied only when the old group with the same id had the
                    // same number of lines.
                    if (lines.size() == condLines.size()) {
                        // try to carry over touched state from old groups
                        boolean touched = condGroup.isTouched();
                        newLine.setTouched(touched);
                        if (ChartDebug.isDebug()) {
                            CommonUtils2.logInfo("     copy touched state=" + touched + " to line " + newLine);
                        }
                    }
                }
            }
        } else {
            resultLines.add(line);
        }
    }

    public void paint(Canvas c, ChartPaintSettings chartPaintSettings, ChartPane yScaler, float scale, ChartLookAndFeel chartLookAndFeel, final TradePageCounterItem item, int paintStart, int paintEnd) {

        // With no lines the scale is still recorded before returning.
        List<ChartTraderLine> toDraw = trader.getLines();
        int size = toDraw.size();
        if (size == 0) {
            trader.setLastYScale(yScaler.getYScale());
            return;
        }
        if (ChartDebug.isDebug()) {
            CommonUtils2.logInfo("ChartTraderPainter.paint() lines.num=" + size);
        }

        fillPaint.setTextSize(scale);

        int leftX = yScaler.getLeftX();
        int rightX = chartPaintSettings.getRight();
        int bottomY = yScaler.getBottomY();
        int topY = yScaler.getTopY();

        c.save();
        try {
            // Keeps lines and labels inside the pane; the save and the restore in finally undo the
            // clip even if painting throws.
            c.clipRect(leftX, topY, rightX, bottomY);

            boolean exitStrategies = trader.getMode() == ChartView.Mode.exitStrategy;
            if (exitStrategies) {
                trader.paintExitStrategy(c, fillPaint, dashedPaint, yScaler, item, chartLookAndFeel);
            }

            List<ChartTraderLine> orders = new ArrayList<>();
            List<ChartTraderLine> waitingConditions = new ArrayList<>();
            List<ChartTraderLine> exitStrategyOrders = new ArrayList<>();
            ChartTraderLine selectedLine = null;

            // sort the lines into categories
            for (ChartTraderLine line : toDraw) {
                // Layout runs for every line before grouping, since sortAndGroup reads each line's
                // rect.
                line.layout(chartPaintSettings, yScaler, scale, trader);
                ChartTraderLineType lineType = line.getType();
                // Checks run in this order, so in exit-strategy mode a selected attach order still
                // goes with exit-strategy orders, and a later selected line replaces an earlier
                // one.
                if (exitStrategies && lineType == ChartTraderLineType.attach_order) {
                    exitStrategyOrders.add(line);
                } else if (line.isSelected()) {
                    selectedLine = line;
                } else if (lineType == ChartTraderLineType.order) {
                    orders.add(line);
                } else {
                    waitingConditions.add(line);
                }
            }

            // Grouping needs at least two orders; the previously painted lines serve as conditions
            // for touched state.
            if (orders.size() > 1) {
                orders = sortAndGroup(orders, trader.getPaintedLines());
            }

            // Draw order puts the selected line last so it paints over the rest.
            List<ChartTraderLine> linesToDraw = new ArrayList<>();
            linesToDraw.addAll(exitStrategyOrders);
            linesToDraw.addAll(orders);
            linesToDraw.addAll(waitingConditions);
            if (selectedLine != null) {
                linesToDraw.add(selectedLine);
            }

            // actually draw the lines
            for (ChartTraderLine line : linesToDraw) {
                line.paint(c, fillPaint, shadowPaint, glowPaint, chartPaintSettings, yScaler, scale, chartLookAndFeel, trader, paintStart, paintEnd);
            }
            // Stored so the next paint can match groups by id through the conditions list.
            trader.setPaintedLines(linesToDraw);
        } finally {
            c.restore();
        }
        CaptureState yScaleDate = yScaler.getYScale();
        trader.setLastYScale(yScaleDate);
        trader.onPainted();
    }

    public static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[]{6, 6}, 0);

    /**
     * Example: rects centred at y 100 and 120 move the group rect so its centre is 110. Callers
     * add a line before calling, so the count is never zero.
     */
    public final void centerLines(List<ChartTraderLine> groupLines, RectF group) {
        // offset the rectangle vertically so it is centered over the line group
        float avgY = 0;
        int i = 0;
        for (ChartTraderLine line : groupLines) {
            avgY += line.getRect().centerY();
            i++;
        }
        avgY /= i;
        group.offset(0, avgY - group.centerY());
    }
}
