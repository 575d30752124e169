package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import account.Account;

import app.alert.AlertsStorage;
import app.contracts.ComboContract;
import app.contracts.SecurityType;
import app.studies.CaptureState;
import app.studies.ChartPane;
import app.studies.ChartUtilsBase;
import app.studies.TradePageCounterItem;
import app.studies.ValueRow;
import app.xml.tags.AlertFieldIds;

import atws.shared.activity.orders.OrderEntryDataHolder;

import control.Control;
import control.PriceRule;
import control.Record;

import orders.OrderData;
import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrdersCallback;

import utils.PipeVector;

/**
 * The chart trader of one chart: the lines it draws over the price pane (the working orders of the
 * contract, its price alerts and the prices of the order being entered) and the finger that moves
 * them. The painter lays the lines out and reports the Y scale it painted with, which turns a
 * touch back into a price. Change listeners hear every move of a line, line listeners hear the
 * touches that ask for a repaint and the release that may open an order.
 */
public class ChartDebug {

    /** Hears a line being moved or picked, to write its price into the order being entered. */
    public interface ChartTraderChangeListener {
        void onLineChanged(ChartTraderLine line, MotionEvent e);
    }

    /** Hears the touches of lines; the owner repaints and may open the touched order. */
    public interface LineListener {
        void onLineTouched(ChartTraderLine line, MotionEvent e);
    }

    public final ChartView.Mode mode;
    /** A model made for a second view of the contract's chart (the full screen chart). */
    public final boolean proxy;

    public final List<ChartTraderLine> orderLines = new CopyOnWriteArrayList<>();
    public final List<ChartTraderLine> alertLines = new CopyOnWriteArrayList<>();
    public final List<ChartTraderLine> priceLines = new CopyOnWriteArrayList<>();
    public final List<ChartTraderChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    public final List<LineListener> lineListeners = new CopyOnWriteArrayList<>();
    public volatile List<ChartTraderLine> paintedLines = Collections.emptyList();

    public Set<ChartTraderLineType> filters;
    public ChartTraderLine activeLine;
    public CaptureState lastYScale;
    public Record record;
    public ComboContract contract;
    public PriceRule priceRule;
    public long priceMultiplier = 1;
    public double dataMinPrice = Double.NaN;
    public double dataMaxPrice = Double.NaN;
    public boolean showJaltaVio = true;
    public boolean enabled = true;
    public boolean stopped;
    public boolean active;
    public boolean hasData;
    public volatile boolean repaintPending;
    public AlertsStorage alerts;

    public ChartDebug(ChartView.Mode mode) {
        this(mode, false);
    }

    public ChartDebug(ChartView.Mode mode, boolean proxy) {
        this.mode = mode;
        this.proxy = proxy;
    }

    // ---- switches -------------------------------------------------------------------------

    /** Logs of the chart trader, in debug builds. */
    public static boolean isLogEnabled() {
        return Control.isDebugEnabled();
    }

    /** Logs of the order edits the chart opens, in debug builds. */
    public static boolean isEnabled() {
        return Control.isDebugEnabled();
    }

    /** Logs of every line layout and paint, with verbose logging on. */
    public static boolean isDebug() {
        return Control.isVerboseLog();
    }

    /** The chart trader is allowed for the user and the contract can be traded from a chart. */
    public static boolean isChartTraderEnabled(Record record) {
        return Control.instance().allowedFeatures().isChartTraderAllowed() && isContractSupported(record);
    }

    public static boolean isEnabled(Record record) {
        return isChartTraderEnabled(record);
    }

    /** The working orders of the contract are drawn on its chart. */
    public static boolean canShowOrders(Record record) {
        return isChartTraderEnabled(record);
    }

    /** Contracts with a chart, except combinations: their legs have no single price line. */
    public static boolean isContractSupported(Record record) {
        return supportsChart(record) && !SecurityType.BAG.getCode().equals(record.getSecType());
    }

    public static boolean supportsChart(Record record) {
        return ChartUtilsBase.isChartSupported(record);
    }

    public static boolean isSupported(Record record) {
        return supportsChart(record);
    }

    /** The prices a line of the chart can set for an order of this type, in selector order. */
    public static List<ChartTraderLinePriceType> getPriceTypes(OrderTypeToken orderType) {
        List<ChartTraderLinePriceType> types = new ArrayList<>();
        if (orderType == null) {
            return types;
        }
        if (orderType == OrderTypeToken.STOP || orderType == OrderTypeToken.STOP_LIMIT || orderType == OrderTypeToken.TRAILING_STOP
                || orderType == OrderTypeToken.TRAILING_STOP_LIMIT || orderType == OrderTypeToken.MIT || orderType == OrderTypeToken.LIT
                || orderType == OrderTypeToken.STOP_PROTECT) {
            types.add(ChartTraderLinePriceType.STOP);
        }
        if (orderType == OrderTypeToken.LIMIT || orderType == OrderTypeToken.STOP_LIMIT || orderType == OrderTypeToken.TRAILING_STOP_LIMIT
                || orderType == OrderTypeToken.LIT || orderType == OrderTypeToken.LIMIT_ON_CLOSE) {
            types.add(ChartTraderLinePriceType.LIMIT);
        }
        return types;
    }

    public static boolean isOrderTypeSupported(OrderTypeToken orderType) {
        return !getPriceTypes(orderType).isEmpty();
    }

    /** The order fields of the prices a line of the chart sets. */
    public static List<AlertFieldIds.AlertFieldType> getPriceIds(OrderTypeToken orderType) {
        List<AlertFieldIds.AlertFieldType> ids = new ArrayList<>();
        for (ChartTraderLinePriceType type : getPriceTypes(orderType)) {
            ids.add(type.fieldId());
        }
        return ids;
    }

    /** Attached orders that the chart can place: a limit (profit taker) or a stop (stop loss). */
    public static boolean isChartAttachToken(OrderTypeToken token) {
        return token == OrderTypeToken.LIMIT || token == OrderTypeToken.STOP;
    }

    // ---- model state ------------------------------------------------------------------------

    public ChartView.Mode getMode() {
        return mode;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public void setContract(ComboContract contract) {
        this.contract = contract;
    }

    /** The factor between the prices of the lines and the values of the Y scale. */
    public void setPriceMultiplier(long priceMultiplier) {
        this.priceMultiplier = priceMultiplier > 0 ? priceMultiplier : 1;
    }

    public long getPriceMultiplier() {
        return priceMultiplier;
    }

    /** Steps of the price rule in one price unit, 0 while there is no rule. */
    public int getYAxisIntervals() {
        PriceRule rule = priceRule;
        if (rule == null) {
            return 0;
        }
        if (rule.getDenominator() > 0) {
            return rule.getDenominator();
        }
        return (int) Math.pow(10, rule.getDecimals());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            setActiveLine(null);
        }
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void resume() {
        stopped = false;
        enabled = true;
    }

    /** The view showing this model is on screen. */
    public void markActive() {
        active = true;
    }

    /** In price select mode only the prices of the order being entered are drawn. */
    public void setPriceSelect(boolean priceSelect) {
        filters = priceSelect ? EnumSet.of(ChartTraderLineType.price) : null;
    }

    public Set<ChartTraderLineType> getFilters() {
        return filters;
    }

    public void setShowJaltaVio(boolean show) {
        showJaltaVio = show;
    }

    /** A new subscription starts without the lines of the previous one. */
    public void onSubscribed() {
        hasData = false;
        clearCache();
    }

    /** The first data arrived: the lines can now be placed, listeners read them again. */
    public void onFirstData() {
        hasData = true;
        notifyChange(null, null);
    }

    public void clearCache() {
        orderLines.clear();
        alertLines.clear();
        paintedLines = Collections.emptyList();
        setActiveLine(null);
    }

    /** Back to the state after construction: no lines, nothing active. */
    public void reset() {
        clearCache();
        priceLines.clear();
        lastYScale = null;
        active = false;
        stopped = false;
    }

    /** The lines to draw, filtered by the mode: orders only while they are shown. */
    public List<ChartTraderLine> getLines() {
        List<ChartTraderLine> lines = new ArrayList<>();
        if (showJaltaVio) {
            lines.addAll(orderLines);
            lines.addAll(alertLines);
        }
        lines.addAll(priceLines);
        if (filters != null) {
            List<ChartTraderLine> filtered = new ArrayList<>();
            for (ChartTraderLine line : lines) {
                if (filters.contains(line.getType())) {
                    filtered.add(line);
                }
            }
            return filtered;
        }
        return lines;
    }

    public List<ChartTraderLine> getPaintedLines() {
        return paintedLines;
    }

    public void setPaintedLines(List<ChartTraderLine> lines) {
        paintedLines = lines != null ? lines : Collections.emptyList();
    }

    public ChartTraderLine getActiveLine() {
        return activeLine;
    }

    public void setLastYScale(CaptureState yScale) {
        lastYScale = yScale;
    }

    /** The lines on screen match the model again. */
    public void onPainted() {
        repaintPending = false;
    }

    // ---- lines from orders, alerts and the order being entered -----------------------------

    /**
     * Rebuilds the order lines from the working orders of the contract; orders without a price
     * have no line. The price rule formats the labels, the data range is the range of the chart.
     */
    public void syncOrders(PipeVector orders, PriceRule rule, double minPrice, double maxPrice) {
        priceRule = rule;
        dataMinPrice = minPrice;
        dataMaxPrice = maxPrice;
        List<ChartTraderLine> lines = new ArrayList<>();
        for (Object item : orders) {
            if (item instanceof OrderRecord) {
                OrderRecord order = (OrderRecord) item;
                Double price = order.getPrice();
                if (price != null) {
                    lines.add(keepState(new ChartTraderLine(ChartTraderLineType.order, order, price)));
                }
            }
        }
        orderLines.clear();
        orderLines.addAll(lines);
    }

    /** A rebuilt line of the same order keeps being the active one. */
    private ChartTraderLine keepState(ChartTraderLine line) {
        ChartTraderLine old = activeLine;
        if (old != null && old.s() != null && line.s() != null && old.s().getOrderId() != null
                && old.s().getOrderId().equals(line.s().getOrderId())) {
            line.setActive(true);
            line.setTouched(old.isTouched());
            activeLine = line;
        }
        return line;
    }

    /**
     * Asks for the price alerts of the account; each alert with a price gets a line. The full
     * screen chart shows the alerts of the contract's own model and asks for none.
     */
    public void requestAlerts(Account account) {
        if (proxy || account == null) {
            return;
        }
        if (alerts == null) {
            alerts = new AlertsStorage();
        }
        alerts.subscribe(account, new OrdersCallback() {
            @Override
            public void onError(String error) {
                alertLines.clear();
            }

            @Override
            public void onOrders(List list, boolean complete) {
                List<ChartTraderLine> lines = new ArrayList<>();
                for (Object item : list) {
                    if (item instanceof OrderRecord && ((OrderRecord) item).getPrice() != null) {
                        OrderRecord alert = (OrderRecord) item;
                        lines.add(new ChartTraderLine(ChartTraderLineType.order, alert, alert.getPrice()));
                    }
                }
                alertLines.clear();
                alertLines.addAll(lines);
                notifyChange(null, null);
            }
        });
    }

    /**
     * The order being entered changed: one price line for each price its type takes, at the
     * order's price, or at the middle of the chart as a guess while the order has none. A line the
     * user already moved keeps its price.
     */
    public void onOrderChange(OrderEntryDataHolder orderEntryData, Long lastSerialId, OrderRulesResponse rules) {
        priceRule = orderEntryData.getRuleSet() != null ? orderEntryData.getRuleSet() : priceRule;
        OrderData order = orderEntryData.getOrder();
        List<ChartTraderLine> lines = new ArrayList<>();
        for (ChartTraderLinePriceType type : getPriceTypes(orderEntryData.getOrderType())) {
            ChartTraderLine previous = findPriceLine(type);
            Double price = type == ChartTraderLinePriceType.STOP ? orderEntryData.getStopPrice()
                    : order != null ? toDouble(order.getLimitPrice()) : null;
            ChartTraderLine line;
            if (previous != null && !previous.isGuessPrice() && price == null) {
                line = previous;
            } else if (price != null) {
                line = new ChartTraderLine(type, price, false);
            } else {
                double guess = Double.isNaN(dataMinPrice) || Double.isNaN(dataMaxPrice) ? 0 : (dataMinPrice + dataMaxPrice) / 2;
                line = new ChartTraderLine(type, guess, true);
            }
            line.setActive(previous != null && previous.isActive() || previous == null && lines.isEmpty());
            lines.add(line);
        }
        priceLines.clear();
        priceLines.addAll(lines);
        for (ChartTraderLine line : lines) {
            if (line.isActive()) {
                activeLine = line;
            }
        }
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private ChartTraderLine findPriceLine(ChartTraderLinePriceType type) {
        for (ChartTraderLine line : priceLines) {
            if (line.getPriceType() == type) {
                return line;
            }
        }
        return null;
    }

    /** Makes the price line of this type the one the finger moves. */
    public void selectPriceType(ChartTraderLinePriceType type) {
        ChartTraderLine line = findPriceLine(type);
        if (line != null) {
            setActiveLine(line);
            notifyChange(line, null);
        }
    }

    private void setActiveLine(ChartTraderLine line) {
        ChartTraderLine old = activeLine;
        if (old != null) {
            old.setActive(false);
            old.setSelected(false);
        }
        activeLine = line;
        if (line != null) {
            line.setActive(true);
        }
    }

    /** A line price rounded to the price rule's step. */
    public double toLinePrice(double price) {
        int steps = getYAxisIntervals();
        return steps > 0 ? Math.round(price * steps) / (double) steps : price;
    }

    public String formatPrice(double price) {
        PriceRule rule = priceRule;
        return rule != null ? rule.toPrice(price).format(false) : Double.toString(price);
    }

    /**
     * The range the lines of the exit strategy need besides the lines themselves: the last price
     * of the series, so the way from it to the exit prices stays on screen.
     */
    public boolean getExtraPriceRange(TradePageCounterItem item, double[] range) {
        if (mode != ChartView.Mode.exitStrategy || item == null || item.size() == 0) {
            return false;
        }
        ValueRow last = item.tick(item.size() - 1);
        double price = item.valueOf(last) / (double) priceMultiplier;
        range[0] = price;
        range[1] = price;
        return true;
    }

    /**
     * The exit strategy: a band between the profit taker and the stop loss, and a dashed line from
     * the last price to the right edge.
     */
    public void paintExitStrategy(Canvas c, Paint fill, Paint dashed, ChartPane pane, TradePageCounterItem item, ChartLookAndFeel lookAndFeel) {
        CaptureState yScale = pane.getYScale();
        if (yScale == null) {
            return;
        }
        double top = -Double.MAX_VALUE;
        double bottom = Double.MAX_VALUE;
        for (ChartTraderLine line : getLines()) {
            if (line.getType() == ChartTraderLineType.attach_order) {
                top = Math.max(top, line.getPriceOrChanged());
                bottom = Math.min(bottom, line.getPriceOrChanged());
            }
        }
        if (top >= bottom) {
            int topY = yScale.toY(Math.round(top * priceMultiplier));
            int bottomY = yScale.toY(Math.round(bottom * priceMultiplier));
            fill.setColor(lookAndFeel.getMainColor());
            fill.setAlpha(40);
            c.drawRect(pane.getLeftX(), topY, pane.getRightX(), bottomY, fill);
            fill.setAlpha(255);
        }
        if (item != null && item.size() > 0) {
            int y = yScale.toY(item.valueOf(item.tick(item.size() - 1)));
            c.drawLine(pane.getLeftX(), y, pane.getRightX(), y, dashed);
        }
    }

    // ---- touch ------------------------------------------------------------------------------

    /**
     * Down on a line picks it, a move drags a draggable line to the price under the finger, up drops
     * it there. Change listeners hear each step; line listeners hear the pick, the first move
     * before the next repaint and the drop.
     */
    public boolean onTouchEvent(MotionEvent ev, PointF point) {
        if (!enabled || stopped) {
            return false;
        }
        float x = point != null ? point.x : ev.getX();
        float y = point != null ? point.y : ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                ChartTraderLine hit = null;
                List<ChartTraderLine> painted = paintedLines;
                // the last painted line is on top
                for (int i = painted.size() - 1; i >= 0 && hit == null; i--) {
                    if (painted.get(i).getRect().contains(x, y)) {
                        hit = painted.get(i);
                    }
                }
                if (hit == null) {
                    return false;
                }
                setActiveLine(hit);
                hit.setSelected(true);
                hit.setTouched(true);
                notifyChange(hit, ev);
                notifyLine(hit, ev);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                ChartTraderLine line = activeLine;
                CaptureState yScale = lastYScale;
                if (line == null || !line.isSelected() || !line.isDraggable() || yScale == null) {
                    return false;
                }
                line.setChangedPrice(toLinePrice(yScale.toValue(y) / (double) priceMultiplier));
                notifyChange(line, ev);
                if (!repaintPending) {
                    repaintPending = true;
                    notifyLine(line, ev);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                ChartTraderLine line = activeLine;
                if (line == null || !line.isSelected()) {
                    return false;
                }
                line.setSelected(false);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // an order keeps its price until the edit is sent; a price line takes it now
                    if (line.getType() == ChartTraderLineType.price) {
                        line.commitChangedPrice();
                    }
                    notifyChange(line, ev);
                    notifyLine(line, ev);
                    if (line.getType() != ChartTraderLineType.price) {
                        line.setChangedPrice(null);
                    }
                } else {
                    line.setChangedPrice(null);
                    notifyLine(line, ev);
                }
                return true;
            }
            default:
                return false;
        }
    }

    public void addChangeListener(ChartTraderChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChartTraderChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void addLineListener(LineListener listener) {
        lineListeners.add(listener);
    }

    public void removeLineListener(LineListener listener) {
        lineListeners.remove(listener);
    }

    private void notifyChange(ChartTraderLine line, MotionEvent ev) {
        for (ChartTraderChangeListener listener : changeListeners) {
            listener.onLineChanged(line, ev);
        }
    }

    private void notifyLine(ChartTraderLine line, MotionEvent ev) {
        for (LineListener listener : lineListeners) {
            listener.onLineTouched(line, ev);
        }
    }
}
