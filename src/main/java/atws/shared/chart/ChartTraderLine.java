package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import app.studies.CaptureState;
import app.studies.ChartPane;

import chart.ChartPaintSettings;

import orders.OrderRecord;

/**
 * One horizontal line of the chart trader: an order at its price, or a price of the order being
 * entered. While the finger drags the line it carries the changed price next to the price it
 * stands for. layout() places its label rect on the price pane, paint() draws the line across the
 * pane and the label.
 */
public class ChartTraderLine {

    /** Label positions: at the left or the right edge of the pane. */
    public static final int LABEL_LEFT = 0;
    public static final int LABEL_RIGHT = 1;

    /** Display states: drawn in full, or faded (a line the current order does not use). */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_FADED = 1;

    public final ChartTraderLineType type;
    public final ChartTraderLinePriceType priceType;
    public final OrderRecord order;
    public final RectF rect = new RectF();
    public double price;
    public Double changedPrice;
    public boolean guessPrice;
    public boolean active;
    public boolean selected;
    public boolean touched;
    public int displayState = STATE_NORMAL;
    public int labelPosition = LABEL_RIGHT;
    public float lineY;

    /** A line for a working order, placed at the order's price. */
    public ChartTraderLine(ChartTraderLineType type, OrderRecord order, double price) {
        this(type, null, order, price);
    }

    /** A price line of the order being entered; a guessed price is not written to the order. */
    public ChartTraderLine(ChartTraderLinePriceType priceType, double price, boolean guessPrice) {
        this(ChartTraderLineType.price, priceType, null, price);
        this.guessPrice = guessPrice;
    }

    private ChartTraderLine(ChartTraderLineType type, ChartTraderLinePriceType priceType, OrderRecord order, double price) {
        this.type = type;
        this.priceType = priceType;
        this.order = order;
        this.price = price;
    }

    public ChartTraderLineType getType() {
        return type;
    }

    public ChartTraderLinePriceType getPriceType() {
        return priceType;
    }

    /** The order the line stands for, null for price lines and groups. */
    public OrderRecord s() {
        return order;
    }

    /** The side of the order the line stands for; UNKNOWN for price lines and groups. */
    public control.TradeAction side() {
        return order != null && order.getMarketChar() != null ? control.TradeAction.fromCode(order.getMarketChar()) : control.TradeAction.UNKNOWN;
    }

    public Long getGroupId() {
        return null;
    }

    public double getPrice() {
        return price;
    }

    /** The dragged price while the line is moved, else its price. */
    public double getPriceOrChanged() {
        return changedPrice != null ? changedPrice : price;
    }

    public void setChangedPrice(Double changedPrice) {
        this.changedPrice = changedPrice;
    }

    /** The drag ended: the line keeps the price it was dropped at, which is no longer a guess. */
    public void commitChangedPrice() {
        if (changedPrice != null) {
            price = changedPrice;
            changedPrice = null;
            guessPrice = false;
        }
    }

    public boolean isGuessPrice() {
        return guessPrice;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public int getDisplayState() {
        return displayState;
    }

    public void setDisplayState(int displayState) {
        this.displayState = displayState;
    }

    public int getLabelPosition() {
        return labelPosition;
    }

    public void setLabelPosition(int labelPosition) {
        this.labelPosition = labelPosition;
    }

    public RectF getRect() {
        return rect;
    }

    /** Orders and price lines can be dragged; groups cannot. */
    public boolean isDraggable() {
        return type != ChartTraderLineType.orders_group;
    }

    /** The text of the label: the kind of price and the price. */
    public String getLabel(ChartDebug trader) {
        String text = trader.formatPrice(getPriceOrChanged());
        if (priceType != null) {
            return priceType.description() + " " + text;
        }
        return text;
    }

    /**
     * Places the label rect at the line's price on the price pane. The label is scale (the text
     * size) high with half of it as padding around the text.
     */
    public void layout(ChartPaintSettings settings, ChartPane pane, float scale, ChartDebug trader) {
        CaptureState yScale = pane.getYScale();
        long value = Math.round(getPriceOrChanged() * trader.getPriceMultiplier());
        lineY = yScale != null ? yScale.toY(value) : pane.getBottomY();
        Paint measure = new Paint();
        measure.setTextSize(scale);
        float padding = scale / 2;
        float width = measure.measureText(getLabel(trader)) + 2 * padding;
        float height = scale + 2 * padding;
        float left = labelPosition == LABEL_LEFT ? pane.getLeftX() : settings.getRight() - width;
        rect.set(left, lineY - height / 2, left + width, lineY + height / 2);
    }

    /**
     * Draws the line from the left of the pane to the right edge of the chart and the label on it.
     * A selected line gets the glow, an active one the shadow; a faded line is drawn half
     * transparent. paintStart and paintEnd bound the part of the line that is solid; outside it
     * the line is drawn thin.
     */
    public void paint(Canvas c, Paint fill, Paint shadow, Paint glow, ChartPaintSettings settings, ChartPane pane, float scale,
                      ChartLookAndFeel lookAndFeel, ChartDebug trader, int paintStart, int paintEnd) {
        int color = colorOf(lookAndFeel);
        int alpha = displayState == STATE_FADED ? 128 : 255;
        Paint labelPaint = selected ? glow : active ? shadow : fill;

        fill.setColor(color);
        fill.setAlpha(alpha);
        float thin = Math.max(1, scale / 12);
        fill.setStrokeWidth(thin);
        c.drawLine(pane.getLeftX(), lineY, settings.getRight(), lineY, fill);
        if (paintEnd > paintStart) {
            fill.setStrokeWidth(thin * 2);
            c.drawLine(Math.max(paintStart, pane.getLeftX()), lineY, Math.min(paintEnd, settings.getRight()), lineY, fill);
        }

        labelPaint.setColor(color);
        labelPaint.setAlpha(alpha);
        float radius = rect.height() / 4;
        c.drawRoundRect(rect, radius, radius, labelPaint);

        fill.setColor(lookAndFeel.backgroundColor());
        fill.setAlpha(alpha);
        fill.setTextSize(scale);
        fill.setStrokeWidth(0);
        c.drawText(getLabel(trader), rect.left + scale / 2, rect.bottom - scale / 2 - fill.descent(), fill);
    }

    private int colorOf(ChartLookAndFeel lookAndFeel) {
        switch (type) {
            case price:
                return lookAndFeel.getMainColor();
            case attach_order:
                return lookAndFeel.getMarkerColor();
            case orders_group:
                return lookAndFeel.getAxisLabelColor();
            default:
                return lookAndFeel.getLineColor();
        }
    }

    @Override
    public String toString() {
        return "ChartTraderLine[" + type + (priceType != null ? " " + priceType : "") + " price=" + price
                + (changedPrice != null ? " changed=" + changedPrice : "") + (order != null ? " orderId=" + order.getOrderId() : "") + "]";
    }

    /**
     * Several order lines too close to tell apart, drawn as one line labelled with their count.
     */
    public static class GroupLine extends ChartTraderLine {

        public final List<ChartTraderLine> lines;
        public final long groupId;

        public GroupLine(List<ChartTraderLine> lines, long groupId) {
            super(ChartTraderLineType.orders_group, null, null, averagePrice(lines));
            this.lines = new ArrayList<>(lines);
            this.groupId = groupId;
        }

        private static double averagePrice(List<ChartTraderLine> lines) {
            double sum = 0;
            for (ChartTraderLine line : lines) {
                sum += line.getPriceOrChanged();
            }
            return lines.isEmpty() ? 0 : sum / lines.size();
        }

        public List<ChartTraderLine> getLines() {
            return lines;
        }

        @Override
        public Long getGroupId() {
            return groupId;
        }

        @Override
        public String getLabel(ChartDebug trader) {
            return lines.size() + " \u00d7 " + trader.formatPrice(getPrice());
        }

        /** The group keeps the rect it was given; its lines were laid out already. */
        @Override
        public void layout(ChartPaintSettings settings, ChartPane pane, float scale, ChartDebug trader) {
            lineY = rect.centerY();
        }

        @Override
        public void paint(Canvas c, Paint fill, Paint shadow, Paint glow, ChartPaintSettings settings, ChartPane pane, float scale,
                          ChartLookAndFeel lookAndFeel, ChartDebug trader, int paintStart, int paintEnd) {
            lineY = rect.centerY();
            super.paint(c, fill, shadow, glow, settings, pane, scale, lookAndFeel, trader, paintStart, paintEnd);
        }
    }
}
