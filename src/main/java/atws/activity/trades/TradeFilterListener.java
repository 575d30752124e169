package atws.activity.trades;

import app.base3.UpperCaseKey;

/**
 * Applies a contract filter to a trade list. The result reports whether it actually changed.
 */
public interface TradeFilterListener {
    /**
     * @return true if filter was changed and new value is set
     */
    boolean applyFilter(UpperCaseKey contract, boolean resubscribeIfNeeded);
}
