/*
 * Receives the result of a trade-details request and writes it as one line to the owning
 * fragment's log. Each callback uses its own prefix, so errors and details can be told apart.
 * Neither callback uses the requestID.
 */
package atws.activity.debug;

import ws.services.AggTradeDataService;

public class TradeDetailsListener implements AggTradeDataService.TradeDetailsListener {

    public final WebSocketFragment fragment;

    public TradeDetailsListener(WebSocketFragment aWebSocketFragment) {
        fragment = aWebSocketFragment;
    }

    @Override
    public void onError(String requestID, String errorMessage) {
        fragment.getLog().log(".requestTradeDetails.onError message=" + errorMessage);
    }

    @Override
    public void onDetails(String requestID, AggTradeDataService.TradeDetails details) {
        fragment.getLog().log(".requestTradeDetails.onTradeDetails aggTradeDetails=" + details);
    }
}
