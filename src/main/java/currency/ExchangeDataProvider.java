/*
 * Sends one "FX" request of sub type "E" with the CURRENCY field and reports the reply's
 * STATUS_CODE; nothing is cached, so every call asks the server again.
 */
package currency;

import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

/**
 * Asks for the exchange status of a currency (a code that the converter keeps with the currency,
 * see Currency2.getExchangeData).
 */
public class ExchangeDataProvider {

    public static final ExchangeDataProvider INSTANCE = new ExchangeDataProvider();

    public void request(String currency, final BaseCurrencyProvider.BaseCurrencyCallback<Integer> callback) {
        new CurrencyRequest(CurrencyRequest.EXCHANGE_DATA).with(AlertFieldIds.CURRENCY, currency).send(new CurrencyRequest.Reply() {
            @Override
            public void onError(String error) {
                callback.onFail(error);
            }

            @Override
            public void onResult(Message2 message) {
                Integer status = AlertFieldIds.STATUS_CODE.get(message);
                // A reply without STATUS_CODE counts as a failure rather than data.
                if (status != null) {
                    callback.onData(status);
                } else {
                    callback.onFail("no exchange data");
                }
            }
        });
    }
}
