/*
 * Single callback that receives a selected TradePageCounterType.
 */
package atws.activity.tradelaunchpad;

public interface TradePageCounterListener {
    void onPageCounterTypeSelected(TradePageCounterType type);
}
