package app.optionchain;

/**
 * What the server answers to a combo identifier request: the symbol, currency, exchange and
 * trading class of the combination and the id of its chain. A field the reply lacked is null.
 */
public class ChainInfo {

    private final String symbol;
    private final String currency;
    private final String exchange;
    private final String tradingClass;
    private final String chainId;

    public ChainInfo(String symbol, String currency, String exchange, String tradingClass, String chainId) {
        this.symbol = symbol;
        this.currency = currency;
        this.exchange = exchange;
        this.tradingClass = tradingClass;
        this.chainId = chainId;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getCurrency() {
        return currency;
    }

    public String getExchange() {
        return exchange;
    }

    public String getTradingClass() {
        return tradingClass;
    }

    public String getChainId() {
        return chainId;
    }

    @Override
    public String toString() {
        return "ChainInfo[symbol=" + symbol + ", currency=" + currency + ", exchange=" + exchange
                + ", tradingClass=" + tradingClass + ", chainId=" + chainId + "]";
    }
}
