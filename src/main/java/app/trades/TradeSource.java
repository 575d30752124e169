/*
 * Supplies one trade together with its active state, payload and key.
 */
package app.trades;

public interface TradeSource {

    boolean isActive();

    Trade getTrade();

    String getPayload();

    String getKey();

}
