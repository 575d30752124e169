/*
 * Root of an option chain lookup for one symbol, currency and trading class. load sends one
 * request, either for the symbol alone or for expirations. On success it replaces the exchanges,
 * current exchange, expirations and current expiration with those from the reply. It then builds
 * one ExpirationChain per expiration, and each chain loads its own contracts later. Once loaded is
 * set, every later load call succeeds at once without a new request, whatever onlySymbol says.
 */
package app.optionchain;

import java.util.ArrayList;
import java.util.List;

import app.logging.StringUtils;
import control.Control;

public class OptionChain {


    private final String currency;
    private final  String symbol;
    private final String tradingClass;

    /**
     * Null until the first successful load, unlike expirations, which starts as an empty list.
     */
    private List exchanges;

    /**
     * Starts as the constructor value and is sent in expiration requests. After a successful load
     * it is replaced by the exchange named in the reply.
     */
    private String currentExchange;

    private List expirations;

    private ExpirationData currentExpiration;

    /**
     * Holds ExpirationChain objects in expiration order, and is cleared and rebuilt on each
     * success.
     */
    private final List contracts = new ArrayList();

    private boolean loaded;

    public OptionChain(String symbol, String currency, String tradingClass, String currentExchange) {
        this.symbol = symbol;
        this.currency = currency;
        this.tradingClass = tradingClass;
        this.currentExchange = currentExchange;
        this.expirations = new ArrayList();
    }

    public String getCurrentExchange() {
        return currentExchange;
    }

    public ExpirationData getCurrentExpiration() {
        return currentExpiration;
    }

    public List getExchanges() {
        return exchanges;
    }

    public List getExpirations() {
        return expirations;
    }

    public List getContracts() {
        return contracts;
    }

    /**
     * @param onlySymbol - true if need to load only symbols
    */
    public void load(boolean onlySymbol, final LoadCallback callback) {
        // A pending request does not set loaded, so overlapping calls each send a request. A
        // failure leaves loaded false, so a later call retries.
        if (loaded) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            // The expirations request sends the currency when it is non-empty and the symbol
            // otherwise, e.g. symbol S with an empty currency sends S. A symbol-only request
            // ignores currency, trading class and exchange.
            PerfRequest request = onlySymbol ? PerfRequest.forSymbol(symbol)
                    :PerfRequest.forExpirations(StringUtils.isNotEmpty(currency) ?currency :symbol, tradingClass, currentExchange);
            Control.getInstance().requestOptionChain(request, new ExpirationsLoadCallback() {

                @Override
                public void onLoaded(List exchanges, String currentExchange, List expirations, ExpirationData currentExpiration) {
                    OptionChain.this.exchanges = exchanges;
                    OptionChain.this.currentExchange = currentExchange;
                    OptionChain.this.expirations = expirations;
                    OptionChain.this.currentExpiration = currentExpiration;

                    contracts.clear();

                    for (Object exp : expirations) {
                        ExpirationData expiration = (ExpirationData) exp;
                        ExpirationChain chain = new ExpirationChain(OptionChain.this, expiration);
                        contracts.add(chain);
                    }

                    loaded = true;

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(String message) {
                    if (callback != null) {
                        callback.onError(message);
                    }
                }
            });
        }
    }

}
