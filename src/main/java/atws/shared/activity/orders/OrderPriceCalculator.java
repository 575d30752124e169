/*
 * Static helpers that turn quote texts, order rules and order fields into display prices or
 * formatted amounts. getQuotePrice picks a reference price from the quote texts. The limit-price
 * and value formatters feed that price to OrderUtils and return MAX_VALUE or an empty string when
 * an input is missing. getPriceForTokenType picks a price by order type and falls back to the
 * quote price. shownKeys is shared static state that limits the rules dialog to once per contract
 * until it is cleared.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import account.Account;

import atws.shared.util.BaseUIUtil;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import control.FractionalPrice;
import control.PriceRule;
import control.Record;
import control.TextProvider;

import java.util.HashSet;

import app.logging.StringUtils;

import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import utils.CommonUtils2;
import utils.NumberUtils;

public abstract class OrderPriceCalculator {

    /**
     * Holds the conIds whose rules dialog was already shown; shared across callers and emptied
     * only by clearShownKeys.
     */
    public static HashSet shownKeys = new HashSet<>();

    /**
     * @param account support null
     * @return Price or {@link Double#MAX_VALUE}
     */
    public static double getLimitPrice(TextProvider arrayTextProvider, OrderRulesResponse rulesResponse, Account account, double limitPrice, boolean isBuy) {
        Double price = getQuotePrice(arrayTextProvider, rulesResponse);
        // A missing or zero/max quote price, a zero or max limitPrice, or a null account gives
        // MAX_VALUE.
        if (price == null || CommonUtils2.isNullOrZeroOrMax(price) || CommonUtils2.isZeroOrMaxValue(limitPrice) || account == null) {
            return Double.MAX_VALUE;
        }
        // The result is OrderUtils.computeQuantity of the quote price and limitPrice, with
        // rounding chosen by shouldUseRounding.
        return OrderUtils.computeQuantity(rulesResponse, price, isBuy, shouldUseRounding(rulesResponse, account), limitPrice);
    }

    public static void clearShownKeys() {
        shownKeys.clear();
    }

    public static boolean tryMarkShown(ComboContract con, OrderRulesResponse rulesResponse) {
        // True only for rules with a multiple and a conId not yet recorded. For conId X, the first
        // call returns true and records X; later calls return false until clearShownKeys.
        boolean res = rulesResponse.hasMultiple() && !shownKeys.contains(con.getConId());
        if (res) {
            shownKeys.add(con.getConId());
        }
        return res;
    }

    public static void showRulesDialog(ComboContract con, OrderRulesResponse rulesResponse, Activity activity) {
        if (ComboContract.isNone(con) || rulesResponse == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        // The contract is marked as shown before the dialog opens, so a second call does not show
        // it again.
        if (!tryMarkShown(con, rulesResponse)) {
            return;
        }

        Bundle b = new Bundle();
        // The dialog gets the trading unit name and the display multiple as strings.
        b.putString("atws.order.rule.trading.currency", rulesResponse.getUnitName());
        b.putString("atws.order.rule.price.magnifier", rulesResponse.getDisplayMultiple() + "");
        activity.showDialog(165, b);
    }

    /**
     * @param account support null
     * @return Price or "" in other case
     */
    public static String getFormattedLimitPrice(TextProvider exceptionTextProvider, OrderRulesResponse rulesResponse, Account account, double limitPrice, boolean isBuy) {
        Double price = getQuotePrice(exceptionTextProvider, rulesResponse);
        // Same guards as getLimitPrice, but a missing input gives an empty string.
        if (price == null || CommonUtils2.isNullOrZeroOrMax(price) || CommonUtils2.isZeroOrMaxValue(limitPrice) || account == null) {
            return "";
        }
        return OrderUtils.formatQuantity(rulesResponse, price,
                                         "\u2014", false, shouldUseRounding(rulesResponse, account), limitPrice, isBuy, true);
    }

    public static String getFormattedLimitPriceFromText(TextProvider exceptionTextProvider, String sValue, OrderRulesResponse rulesResponse, Account account, boolean isBuy) {
        // Unparsable text becomes zero; for example "abc" gives 0, which the zero check turns into
        // "".
        final double quantity = BaseUIUtil.parseDoubleOrZero(sValue);
        return getFormattedLimitPrice(exceptionTextProvider, rulesResponse, account, quantity, isBuy);
    }

    public static Double getPriceForTokenType(Record rec, String accoutName, OrderTypeToken orderType, Double tradePrice, Double highPrice, Character prefix, OrderRulesResponse rulesResponse) {
        // MAX_VALUE means no price; the early returns below return it unchanged.
        Double res = Double.MAX_VALUE;

        if (rec == null || accoutName == null || prefix == null) {
            return res;
        }

        // Securities lending returns MAX_VALUE at once and skips the quote-price fallback.
        if (SecurityType.fromCode(rec.getSecTypeCode()) == SecurityType.SECURITIES_LENDING) {
            return res;
        }

        if ((orderType == OrderTypeToken.LIMIT || orderType == OrderTypeToken.LIT || orderType == OrderTypeToken.LIMIT_ON_CLOSE)) {
            res = getAdjustedPrice(rec, prefix, accoutName, tradePrice, rulesResponse);
        } else if (orderType == OrderTypeToken.STOP_LIMIT) {
            // Checked before isStopLike, so STOP_LIMIT uses the scaled trade price, not the high
            // price.
            res = OrderRulesResponse.scaleForDisplay(tradePrice, rulesResponse);
        } else if (OrderTypeToken.isStopLike(orderType)) {
            res = OrderRulesResponse.scaleForDisplay(highPrice, rulesResponse);
        } else if (OrderTypeToken.isTrailing(orderType) || OrderTypeToken.isRelativeToStock(orderType)) {
            // This MAX_VALUE does not last: the fallback below replaces it with the quote price.
            res = Double.MAX_VALUE;
        } else if (orderType == OrderTypeToken.MARKET || // market-alike orders use the quote price
                orderType == OrderTypeToken.MARKET_PROTECT ||
                orderType == OrderTypeToken.MARKET_TO_LIMIT ||
                orderType == OrderTypeToken.PEG_MARKET ||
                orderType == OrderTypeToken.PEG_MIDPOINT ||
                orderType == OrderTypeToken.MARKET_ON_CLOSE ||
                orderType == OrderTypeToken.BOX_TOP ||
                orderType == OrderTypeToken.RELATIVE ||
                orderType == OrderTypeToken.VOLATILITY) {
            res = getQuotePrice(rec, rulesResponse);
        }

        // fall back to the quote price when no price was determined above
        if (CommonUtils2.isNullOrZeroOrMax(res)) {
            res = getQuotePrice(rec, rulesResponse);
        }
        return res;
    }

    /**
     * @return Price or Double.MAX_VALUE
     */
    public static Double getPriceForOrder(Record rec, OrderItem origOrder, OrderRulesResponse rulesResponse) {
        if (rec == null || origOrder == null) {
            // A missing record or order gives MAX_VALUE without looking at the order type.
            return Double.MAX_VALUE;
        }

        OrderTypeToken orderType = OrderTypeToken.fromCode(origOrder.getOrderTypeCode());
        return getPriceForTokenType(rec, origOrder.getAccountName(), orderType, origOrder.getTradePrice(), origOrder.getHighPrice(), origOrder.getPrefix(), rulesResponse);
    }

    public static String getFormattedPriceForValue(TextProvider exceptionTextProvider, OrderRulesResponse rulesResponse, Account account, Double value, boolean isBuy) {
        Double price = getQuotePrice(exceptionTextProvider, rulesResponse);
        // Also gives "" when value is null, zero or max.
        if (price == null || CommonUtils2.isNullOrZeroOrMax(price) || CommonUtils2.isNullOrZeroOrMax(value) || account == null) {
            return "";
        }
        // Differs from getFormattedLimitPrice only in passing true as the fourth argument to
        // formatQuantity.
        return OrderUtils.formatQuantity(rulesResponse, price,
                                         "\u2014", true, shouldUseRounding(rulesResponse, account), value, isBuy, true);
    }

    public static Double getAdjustedPrice(Record stock, Character prefix, String accountName, Double limitPrice, OrderRulesResponse rulesResponse) {
        // An empty account name gives MAX_VALUE, unscaled.
        if (StringUtils.isEmpty(accountName)) {
            return Double.MAX_VALUE;
        }
        // A missing limit price counts as MAX_VALUE, so the live quote wins below.
        Double orderPrice = CommonUtils2.valueOrDefaultDouble(limitPrice, Double.MAX_VALUE);

        Double result = orderPrice;
        Double currentPrice;
        // prefix must be non-null; getPriceForTokenType checks that. 'B' caps the price at the
        // ask: limit 105 with ask 100 gives 100, limit 95 gives 95, no limit gives 100.
        if ('B' == prefix.charValue()) {
            currentPrice = NumberUtils.toDouble(stock.getAskPrice());
            if (!CommonUtils2.isNullOrZeroOrMax(currentPrice)) {
                if (CommonUtils2.isNullOrZeroOrMax(result) || orderPrice.doubleValue() > currentPrice.doubleValue()) {
                    result = currentPrice;
                }
            }
        } else {
            currentPrice = NumberUtils.toDouble(stock.getBidPrice());
            if (!CommonUtils2.isNullOrZeroOrMax(currentPrice)) {
                // Other prefixes raise the price to the bid: limit 95 with bid 100 gives 100, and
                // limit 105 stays 105.
                if (CommonUtils2.isNullOrZeroOrMax(result) || orderPrice.doubleValue() < currentPrice.doubleValue()) {
                    result = currentPrice;
                }
            }
        }
        return OrderRulesResponse.scaleForDisplay(result, rulesResponse);
    }

    /**
     * @param exceptionTextProvider support null
     * @param rulesResponse support null
     * @return Price or Double.MAX_VALUE when provider or rules are missing
     */
    public static Double getQuotePrice(TextProvider exceptionTextProvider, OrderRulesResponse rulesResponse) {
        // Sources are tried in order: mark price, last price, close, then mid price, and the first
        // non-empty one wins. Mark and mid price are parsed as plain doubles. Last price and
        // close are filtered and parsed through the price rule, and if that parse fails the
        // result is null; it does not fall through to the next source.
        Double result = Double.MAX_VALUE;
        // Without a provider or rules, MAX_VALUE is returned unscaled.
        if (exceptionTextProvider == null || rulesResponse == null) {
            return result;
        }

        // Mark, last and close are all read up front; midPrice is read only when those three are
        // empty.
        String s_display = exceptionTextProvider.markPrice();
        String s_symbol = exceptionTextProvider.lastPrice();

        final PriceRule priceRule = rulesResponse.getPriceRules();
        String s_sbox = exceptionTextProvider.close();

        if (StringUtils.isNotEmpty(s_display)) {
            result = NumberUtils.toDouble(s_display);
        } else if (StringUtils.isNotEmpty(s_symbol)) {
            // Before parsing, the text is filtered to numeric form using the rule's last-position
            // digits and denominator.
            FractionalPrice symbolPrice = priceRule.parse(utils.StringUtils.filterNumeric(priceRule.getDigitsInLastPosition(), priceRule.getDenominator(), s_symbol));
            result = symbolPrice != null ? symbolPrice.boxValue() : null;
        } else if (StringUtils.isNotEmpty(s_sbox)) {
            FractionalPrice sboxPrice = priceRule.parse(utils.StringUtils.filterNumeric(priceRule.getDigitsInLastPosition(), priceRule.getDenominator(), s_sbox));
            result = sboxPrice != null ? sboxPrice.boxValue() : null;
        } else {
            String s_message = exceptionTextProvider.midPrice();
            if (StringUtils.isNotEmpty(s_message)) {
                result = NumberUtils.toDouble(s_message);
            }
        }

        // Scaling is applied to whatever was picked, including MAX_VALUE when all four texts are
        // empty.
        return OrderRulesResponse.scaleForDisplay(result, rulesResponse);
    }

    public static boolean isOtherPriceMode(SecurityType ct) {
        boolean isOther = false;
        // A null type gives false; any other type except future, option and futures option gives
        // true.
        if (ct != null) {
            boolean isFuture = SecurityType.FUTURE == ct;
            boolean isOption = SecurityType.OPTION == ct;
            boolean isFutureOption = SecurityType.FUTURES_OPTION == ct;
            isOther = !(isFuture || isOption || isFutureOption);
        }
        return isOther;
    }

    public static boolean shouldUseRounding(OrderRulesResponse rulesResponse, Account account) {
        // Needs non-zero price decimals, a MARKET spec in the rules that allows fractional
        // quantities, and an account that supports fractions. rulesResponse and account must be
        // non-null; the callers here check account first.
        final OrderTypeSpec OrderTypeSpec = rulesResponse.getRules(true).findByToken(OrderTypeToken.MARKET);
        return !CommonUtils2.isNullOrZero(rulesResponse.getPriceDecimals())
                && OrderTypeSpec != null
                && OrderTypeSpec.hasFractionalQuantity()
                && account.supportsFractions();
    }
}
