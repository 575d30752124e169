/*
 * Fills two text views with a trade's summary: the side label joined with the quantity's absolute
 * value, then "@ " and the price. Both public methods derive these two strings from their own
 * trade type and pass them to one shared binder, which skips a null view and hides one whose text
 * is empty.
 */
package impacttrades;

import android.view.View;
import android.widget.TextView;

import app.logging.StringUtils;
import app.trades.Trade;

import tradeutil.TradeLabels;

import utils.NumberUtils;

import ws.services.AggTradeDataService;

/**
 * The two summary lines of a stock or fund trade: the side with the quantity, then the price it
 * was done at ("@ price"). A line without content is hidden.
 */
public final class ErrorDetailSupport {

    private ErrorDetailSupport() {
    }

    public static void bindOrderDetails(Trade trade, TextView descriptionView, TextView description2View) {
        Double quantity = trade.getQuantity();
        Double price = trade.getAveragePrice();
        // The average price is formatted when present; otherwise the last price text is used as
        // given. Math.abs drops the sign, so a quantity of -100 shows as 100.
        bind(descriptionView, description2View,
                join(TradeLabels.tradeLabel(trade, false), quantity != null ? NumberUtils.format(Math.abs(quantity)) : null),
                price != null ? NumberUtils.format(price) : trade.getLastPrice());
    }

    public static void bindAggTrade(AggTradeDataService.AggTrade trade, TextView descriptionView, TextView description2View) {
        // A NaN size leaves the side label alone on the first line.
        bind(descriptionView, description2View,
                join(TradeLabels.aggTradeLabel(trade, false), Double.isNaN(trade.size) ? null : NumberUtils.format(Math.abs(trade.size))),
                trade.formattedPrice);
    }

    private static String join(CharSequence side, String quantity) {
        // A null or empty quantity gives the side alone, with no trailing space.
        return StringUtils.isNotEmpty(quantity) ? side + " " + quantity : side.toString();
    }

    private static void bind(TextView descriptionView, TextView description2View, String first, String price) {
        if (descriptionView != null) {
            descriptionView.setText(first);
            descriptionView.setVisibility(StringUtils.isNotEmpty(first) ? View.VISIBLE : View.GONE);
        }
        if (description2View != null) {
            boolean hasPrice = StringUtils.isNotEmpty(price);
            // Without a price the text is set to null, so the hidden view keeps no stale price.
            description2View.setText(hasPrice ? "@ " + price : null);
            description2View.setVisibility(hasPrice ? View.VISIBLE : View.GONE);
        }
    }
}
