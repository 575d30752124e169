package tradeutil;

import app.logging.StringUtils;
import app.trades.Trade;

import atws.app.R;

import control.TradeAction;

import resources.StringResources;

import ws.services.AggTradeDataService;

/**
 * The side of a trade as the trade screens write it: the action (bought, sold, ...), marked when
 * the trade was a liquidation or is still pending.
 */
public final class TradeLabels {

    private TradeLabels() {
    }

    public static CharSequence tradeLabel(Trade trade, boolean isLiquidation) {
        Character side = trade.getLiquidityFlag();
        TradeAction action = side != null ? TradeAction.fromCode(side) : null;
        return mark(action != null ? action.getLabel() : "", isLiquidation, trade.isReversal());
    }

    public static CharSequence aggTradeLabel(AggTradeDataService.AggTrade trade, boolean isLiquidation) {
        TradeAction action = trade.side;
        return mark(action != null ? action.getLabel() : "", isLiquidation, trade.isPendingFund);
    }

    /**
     * A liquidation gets the abbreviation in parentheses; otherwise a pending trade is written as
     * pending.
     */
    private static String mark(String label, boolean isLiquidation, boolean pending) {
        if (isLiquidation) {
            return label + " (" + StringResources.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) + ")";
        }
        if (pending && StringUtils.isNotEmpty(label)) {
            return StringResources.getFormattedString(R.string.SIDE_PENDING, label);
        }
        return label;
    }
}
