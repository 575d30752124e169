/*
 * Holds one order attached to a parent order and works out its price. The order is either a profit
 * taker (LIMIT) or a stop loss (STOP). initAttach builds the OrderRecord once. It takes the parent
 * price from the order value source or from market data, prefers the preset profit-taker limit or
 * stop-loss stop price, and falls back to guessPrice, which steps one tick past a source price in
 * the direction set by profitTaker and the parent's side. The price text lives in the order
 * through setAccountName, which initAttach, applyChartPrice, setPriceText and getOrderKey all use.
 * enabled decides whether addTo includes the instance.
 */
package atws.shared.activity.orders;

import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.PriceRuleHelper;
import common.StringUtil;
import control.FractionalPrice;
import control.PriceRule;
import control.Record;
import control.TradeAction;
import app.fix.FixMessage;
import utils.AppLog;

import java.util.List;

import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

public class AttachOrder {

    /**
     * Starts true. initAttach sets it false when no price can be found and true when one is, and
     * addTo skips disabled instances.
     */
    public boolean enabled = true;
    /**
     * Fixed at construction: true gives a LIMIT order on the profit side, false a STOP order on
     * the loss side.
     */
    public final boolean profitTaker;
    /**
     * Null until initAttach creates it, and reset to null when no price can be found;
     * applyChartPrice and setPriceText expect it to be non-null.
     */
    public OrderRecord order;
    /**
     * Chart line whose price has not yet been applied; cleared when a price is applied.
     */
    public ChartTraderLine pendingLine;
    public boolean manual;
    public String manualValue;
    /**
     * sent and modified are plain flags, changed only through their setters.
     */
    public boolean sent;
    public boolean modified;

    public AttachOrder(boolean profitTaker) {
        this.profitTaker = profitTaker;
    }

    /**
     * Returns a reference price text from market data: the mark price, else the mid price, else
     * the last price, parsed through the price rule and rounded to the tick. A last price that
     * parses as a double goes through toPrice; otherwise it is parsed as text. When nothing
     * parses, or rounding gives no price, the raw source text is returned, which may be the empty
     * last price.
     */
    public static String getAttachPrice(Record rec, OrderRulesResponse rules) {
        PriceRule priceRule = rules.getPriceRules();

        // Use mark price first, second use mid price, then fallback to last
        String sourcePriceText = rec.getMarkPrice();
        FractionalPrice price = null;
        if (StringUtil.isEmpty(sourcePriceText)) {
            sourcePriceText = rec.getMidPrice();
            if (StringUtil.isEmpty(sourcePriceText)) {
                sourcePriceText = rec.getLastPrice();
                if (StringUtil.isNotEmpty(sourcePriceText)) {
                    try {
                        double priceValue = Double.parseDouble(sourcePriceText);
                        price = priceRule.toPrice(priceValue);
                    } catch (NumberFormatException ignored) {
                        // just parse this as text
                        price = priceRule.parse(sourcePriceText);
                    }
                }
            } else {
                price = priceRule.parse(sourcePriceText);
            }
        } else {
            price = priceRule.parse(sourcePriceText);
        }

        if (price != null) {
            Double priceValue = price.boxValue();
            // A price without a numeric value is returned as formatted, without rounding.
            if (priceValue != null) {
                priceValue = roundToTick(rules, priceValue);
                price = priceRule.toPriceOrNull(priceValue);
            }
        }
        return price != null ? price.toString() : sourcePriceText;
    }

    /**
     * Snaps value to the nearest multiple of the tick that applies at that price, taken from the
     * increment label for the formatted price. For example, 12.34 with a 0.05 tick gives 246.8,
     * which rint turns into 247, so about 12.35; ties go to the even multiple, as Math.rint does.
     * A null value or null rules return the value unchanged.
     */
    public static Double roundToTick(OrderRulesResponse rules, Double value) {
        if (value != null && rules != null) {
            PriceRule priceRule = rules.getPriceRules();
            String text = rules.formatPriceText(value);
            double adjMinTick = priceRule.parseAuto(rules.findIncrementLabelForPrice(text)).getValue();
            value = Math.rint(value / adjMinTick) * adjMinTick;
        }
        return value;
    }

    /**
     * True for chart attach tokens and for the tokens that isStopLossToken or isLimitLikeToken
     * accept.
     */
    public static boolean isSupportedAttachToken(OrderTypeToken token) {
        return ChartDebug.isChartAttachToken(token) || isStopLossToken(token) || isLimitLikeToken(token);
    }

    /**
     * Matches only MARKET and MARKET_ON_CLOSE; initAttach uses it to fall back to the mark price.
     */
    public static boolean isLimitLikeToken(OrderTypeToken orderTypeToken) {
        return orderTypeToken == OrderTypeToken.MARKET || orderTypeToken == OrderTypeToken.MARKET_ON_CLOSE;
    }

    /**
     * Matches only MIDPRICE; initAttach uses it to fall back to the mid price and then the mark
     * price.
     */
    public static boolean isStopLossToken(OrderTypeToken orderTypeToken) {
        return orderTypeToken == OrderTypeToken.MIDPRICE;
    }

    public void addTo(List list) {
        if (enabled) {
            list.add(this);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the price text stored on the order through setAccountName, or null before
     * initAttach.
     */
    public String getOrderKey() {
        return order == null ? null : order.getAccountName();
    }

    /**
     * Proposes a price one tick beyond a source price. The source is the market price from
     * getAttachPrice when the value source has no count value, and its hint text otherwise.
     * profitTaker XOR buy picks the direction: a buy parent's profit taker goes up and its stop
     * loss goes down. Example with source 100.03 and tick 0.05: going up, rint(2000.6) = 2001
     * gives 100.05 + 0.05 = 100.10; going down, rint(-2000.6) = -2001 gives 100.05 - 0.05, about
     * 100.00. A zero result is rejected unless the rule is adjustable, and a negative one unless
     * it is fractional.
     */
    public final Double guessPrice(Record rec, OrderRulesResponse rules, OrderValueSource ovs) {
        TradeAction direction = TradeAction.fromCode(ovs.getSymbol());
        boolean buy = direction.isBuy();

        String originalSourcePriceText = ovs.getCountValue() == null ? getAttachPrice(rec, rules) : ovs.getHintText();
        PriceRule priceRule = rules.getPriceRules();
        Double boxedSourcePrice = priceRule.parseBoxed(originalSourcePriceText);
        // Unparseable text becomes 0, so the guess becomes plus or minus one tick; the minus case
        // is negative and is rejected unless the rule is fractional.
        boxedSourcePrice = (boxedSourcePrice == null) ? 0d : boxedSourcePrice;
        String sourcePriceText = rules.formatPriceText(boxedSourcePrice);

        Double boxedMinTick = priceRule.parseAuto(rules.findIncrementLabelForPrice(sourcePriceText)).boxValue();
        double minTick = boxedMinTick;

        boolean isLessThan = profitTaker ^ buy;
        minTick = isLessThan ? -minTick : minTick;
        double recalcPrice = (Math.rint(boxedSourcePrice / minTick) * minTick) + minTick;

        // the new price may fall into another tick range; recalculate with that tick
        if (isLessThan) {
            // Only downward moves are rechecked. When the new price's text differs from the source
            // text, the tick for the new price is looked up and the step is redone from the
            // original source price.
            String newPriceText = rules.formatPriceText(recalcPrice);
            if (!StringUtil.isEqual(sourcePriceText, newPriceText)) {
                minTick = priceRule.parseAuto(rules.findIncrementLabelForPrice(newPriceText)).boxValue();
                minTick = isLessThan ? -minTick : minTick;
                recalcPrice = (Math.rint(boxedSourcePrice / minTick) * minTick) + minTick;
            }
        }

        if (recalcPrice == 0 && !priceRule.isAdjustable()) {
            AppLog.logWarning("not allowed ZeroPrice: guessPrice=" + recalcPrice);
            return null;
        } else if (recalcPrice < 0 && !priceRule.isFractional()) {
            AppLog.logWarning("not allowed Negative: guessPrice=" + recalcPrice);
            return null;
        }

        return recalcPrice;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isManual() {
        return manual;
    }

    public boolean isProfitTaker() {
        return profitTaker;
    }

    /**
     * Formats the chart line's price and stores it as the order price, then clears pendingLine.
     * order must be non-null, as it is after a successful initAttach.
     */
    public void applyChartPrice(ChartTraderLine chartLine, PriceRuleHelper priceHelper) {
        String s = priceHelper.formatPrice(chartLine.getPrice());
        order.setAccountName(s);
        pendingLine = null;
    }

    /**
     * Builds the attached order once. It does nothing when rules or the value source is null, or
     * when an order already exists. When no price can be found, it disables the instance and
     * resets order to null, so a later call can try again.
     */
    public void initAttach(OrderRulesResponse rules, Record rec, OrderValueSource orderValue) {
        if (rules == null || orderValue == null) return;
        if (order != null) return;

        order = new OrderRecord(new FixMessage("?"));

        TradeAction parentAction = TradeAction.fromCode(orderValue.getSymbol());
        PriceRule priceRule = rules.getPriceRules();

        // Get SL and PT prices
        OrderPresets orderPresets = rules.getRuleData();
        OrderPreset preset = orderPresets != null ? orderPresets.getPreset() : null;
        OrderPreset ptPreset = preset != null ? preset.getProfitTakerPreset() : null;
        OrderPreset slPreset = preset != null ? preset.getStopLossPreset() : null;
        Double limitPrice = ptPreset != null ? ptPreset.getLimitPrice() : null;
        Double stopPrice = slPreset != null ? slPreset.getStopPrice() : null;

        // Get parent/source order price
        String sourceOrderPrice = orderValue.getHintText();
        // qtyInc gates the wrong-side check below; guessPrice makes the same test to choose
        // between the hint text and market data.
        boolean qtyInc = orderValue.getCountValue() != null;
        Double orderBoxedPrice = null;
        if (StringUtil.isEmpty(sourceOrderPrice)) {
            // without a parent price fall back to market data, depending on the order type
            OrderTypeToken orderTypeToken = OrderTypeToken.fromCode(orderValue.getSubtitle());
            if (isStopLossToken(orderTypeToken)) {
                sourceOrderPrice = rec.getMidPrice();
                if (!StringUtil.isEmpty(sourceOrderPrice)) {
                    // The market price found here is written back into the value source with
                    // setText.
                    orderValue.setText(sourceOrderPrice);
                    AppLog.logWithFlag("no parentOrderPrice; using midPrice=" + sourceOrderPrice + " for orderTypeToken=" + orderTypeToken, true);
                } else {
                    sourceOrderPrice = rec.getMarkPrice();
                    if (StringUtil.isEmpty(sourceOrderPrice)) {
                        AppLog.logWarning("no parentOrderPrice; no markPrice; no midPrice for orderTypeToken=" + orderTypeToken);
                    } else {
                        orderValue.setText(sourceOrderPrice);
                        AppLog.logWithFlag("no parentOrderPrice; using markPrice=" + sourceOrderPrice + " for orderTypeToken=" + orderTypeToken, true);
                    }
                }
            } else if (isLimitLikeToken(orderTypeToken)) {

                sourceOrderPrice = rec.getMarkPrice();
                if (StringUtil.isEmpty(sourceOrderPrice)) {
                    AppLog.logWarning("no parentOrderPrice; no markPrice; for orderTypeToken=" + orderTypeToken);
                } else {
                    orderValue.setText(sourceOrderPrice);
                    AppLog.logWithFlag("no parentOrderPrice; using markPrice=" + sourceOrderPrice + " for orderTypeToken=" + orderTypeToken, true);
                }
            } else {
                AppLog.logWarning("no parentOrderPrice for orderTypeToken=" + orderTypeToken);
            }
        }

        // With no parent price and both preset prices present, their midpoint is used and written
        // back; for example, limit 110 and stop 90 give 100.
        if (StringUtil.isEmpty(sourceOrderPrice)) {
            if (!FractionalPrice.isEmpty(limitPrice) && !FractionalPrice.isEmpty(stopPrice)) {
                AppLog.logWarning("no parentOrderPrice; using mid between profitTakerLimitPrice=" + limitPrice + "  and stopLossStopPrice=" + stopPrice);
                FractionalPrice priceValue = priceRule.toPriceOrNull((limitPrice + stopPrice) / 2);
                orderBoxedPrice = priceValue != null ? priceValue.boxValue() : null;
                orderValue.setText(priceValue == null ? null : priceValue.toString());
            }
        } else {
            orderBoxedPrice = priceRule.parseBoxed(sourceOrderPrice);
        }

        // Get attach price
        Double attachPrice = isProfitTaker() ? limitPrice : stopPrice;

        // drop the preset price if it lies on the wrong side of the parent price
        if (FractionalPrice.isEmpty(attachPrice) || qtyInc && orderBoxedPrice != null && (
                parentAction.isBuy() ^ isProfitTaker() ?
                        orderBoxedPrice < attachPrice : attachPrice < orderBoxedPrice)) {
            // For a buy parent, the profit taker must not be below the parent price and the stop
            // loss must not be above it; sell parents flip both. Example: buy at 100 with a stop
            // preset of 105 gives true XOR false = true, and 100 < 105 drops the preset. The check
            // runs only when qtyInc is set and the parent price is known.
            attachPrice = null;
        }
        // guessPrice runs only when a parent price exists, and it may itself return null.
        if (FractionalPrice.isEmpty(attachPrice) && orderBoxedPrice != null) {
            attachPrice = guessPrice(rec, rules, orderValue);
        }

        if (FractionalPrice.isEmpty(attachPrice)) {
            AppLog.logError("unable to define price for attach: isProfitTaker=" + isProfitTaker());
            enabled = false;
            order = null;
            return;
        }

        // toPriceOrNull may give null; the stored price text is then null while enabled is still
        // set true.
        FractionalPrice roundedPrice = priceRule.toPriceOrNull(attachPrice);
        String priceStr = roundedPrice == null ? null : roundedPrice.toString();
        order.setAccountName(priceStr);
        enabled = true;

        // The profit taker becomes a LIMIT order and the stop loss a STOP order.
        final String typeCode = isProfitTaker() ? OrderTypeToken.LIMIT.getCode() : OrderTypeToken.STOP.getCode();
        order.setAllocation(typeCode);

        pendingLine = null;

        order.setPreset("?");

        // the attached order takes the side opposite to the parent order
        TradeAction action = parentAction.getOpposite();
        if (action == null) {
            // fall back to BUY
            AppLog.logError("parentOrderSide is invalid to create opposite side: parentOrderSide=" + parentAction);
            action = TradeAction.BUY;
        }
        order.setMarketChar(action.getCode());
    }

    public OrderRecord getOrder() {
        return order;
    }

    public ChartTraderLine getPendingLine() {
        return pendingLine;
    }

    public void setPendingLine(ChartTraderLine pendingLine) {
        this.pendingLine = pendingLine;
    }

    public String getManualValue() {
        return manualValue;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isSent() {
        return sent;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Stores the new price text. pendingLine is cleared only when the text actually changes, so
     * setting the same text again keeps a pending chart line.
     */
    public void setPriceText(String newPriceText) {
        String oldValue = order.getAccountName();
        order.setAccountName(newPriceText);
        if (!StringUtil.isEqual(oldValue, newPriceText)) {
            pendingLine = null;
        }
    }

    public void setManual(boolean manual, String manualValue) {
        this.manual = manual;
        this.manualValue = manualValue;
    }
}
