/*
 * Turns a reply into a ChainInfo holding the symbol, currency, exchange, trading class and chain
 * id, and passes it to an ObjectLoadCallback. Replies whose success flag is present and false go
 * to onError with the message text. All other replies, including those without the flag, are read
 * straight from message fields without validation.
 */
package app.optionchain;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

public class SingleValueHandler implements DataCallback {

    public final ObjectLoadCallback listener;

    public SingleValueHandler(ObjectLoadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(AlertMessage alertMessage) {
        Message2 message = alertMessage.getMessage();

        if (AlertFieldIds.successFlag.isPresent(message) && !AlertFieldIds.successFlag.isTrue(message)) {
            listener.onError(AlertFieldIds.messageText.get(message));
        } else {
            parseAndNotify(message);
        }
    }

    /**
     * Public, so a caller holding a message can parse it without the success check.
     */
    public final void parseAndNotify(Message2 message) {
        String symbol = AlertFieldIds.symbol.get(message);
        String currency = AlertFieldIds.currency.get(message);
        String exchange = AlertFieldIds.exchange.get(message);
        String tradingClass = AlertFieldIds.tradingClass.get(message);
        String chainId = AlertFieldIds.chainId.get(message);

        ChainInfo result = new ChainInfo(symbol, currency, exchange, tradingClass, chainId);

        listener.onLoaded(result);
    }
}
