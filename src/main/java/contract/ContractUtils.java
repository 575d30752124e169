package contract;

import app.logging.StringUtils;

/**
 * Helpers on the text fields that describe a contract.
 */
public final class ContractUtils {

    private ContractUtils() {
    }

    /**
     * True when the underlying is a currency code (a cash balance position), e.g. "EUR"; the
     * BASE total is no currency of its own.
     */
    public static boolean isCash(String underlying) {
        if (StringUtils.isEmpty(underlying) || Currency.isTotalValue(underlying)) {
            return false;
        }
        for (Currency currency : Currency.values()) {
            if (currency.name().equalsIgnoreCase(underlying.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ticker shown for a position without a secondary name: the root type code and the exchange
     * name joined by a space, either one left out when empty; null when both are.
     */
    public static String displayTicker(String rootTypeCode, String exchangeName) {
        boolean hasRoot = StringUtils.isNotEmpty(rootTypeCode);
        boolean hasExchange = StringUtils.isNotEmpty(exchangeName);
        if (hasRoot && hasExchange) {
            return rootTypeCode + " " + exchangeName;
        }
        return hasRoot ? rootTypeCode : hasExchange ? exchangeName : null;
    }
}
