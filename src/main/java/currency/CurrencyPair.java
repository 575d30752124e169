package currency;

import app.fix.LineEntry;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.List;

/**
 * A cash contract that converts one currency into another: the base currency is sold or bought
 * against the quote currency at the rate (quote currency units for one base unit). Its conid is the
 * contract spec that the conversion order and the chart use. The rate is known once
 * ExchangeRateCalculator has asked for it.
 */
public class CurrencyPair {

    public final String conid;
    public final String baseCurrency;
    public final String quoteCurrency;
    private volatile Double rate;

    public CurrencyPair(String conid, String baseCurrency, String quoteCurrency, Double rate) {
        this.conid = conid;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.rate = rate;
    }

    /** The pairs of a reply, each group starting with the CONID field. */
    public static List<CurrencyPair> fromMessage(Message2 message) {
        List<CurrencyPair> result = new ArrayList<>();
        for (List<LineEntry> group : CurrencyRequest.groups(message, AlertFieldIds.CONID)) {
            result.add(new CurrencyPair(AlertFieldIds.CONID.get(group), AlertFieldIds.CURRENCY.get(group),
                    AlertFieldIds.QUOTE_CURRENCY.get(group), AlertFieldIds.EXCHANGE_RATE.get(group)));
        }
        return result;
    }

    public String getConid() {
        return conid;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    public String getQuoteCurrency() {
        return quoteCurrency;
    }

    public Double getRate() {
        return rate;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }

    public boolean contains(String currency) {
        return StringUtils.equals(baseCurrency, currency) || StringUtils.equals(quoteCurrency, currency);
    }

    /** The currency of the pair that is not the given one. */
    public String getOtherCurrency(Currency2 currency) {
        return StringUtils.equals(baseCurrency, currency.getName()) ? quoteCurrency : baseCurrency;
    }

    /**
     * TRUE when converting from "from" to "to" sells the base currency (the pair's own direction),
     * FALSE when it buys it, null when the pair doesn't join the two.
     */
    public Boolean matchDirection(String from, String to) {
        if (StringUtils.equals(baseCurrency, from) && StringUtils.equals(quoteCurrency, to)) {
            return Boolean.TRUE;
        }
        if (StringUtils.equals(baseCurrency, to) && StringUtils.equals(quoteCurrency, from)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** The amount in the other currency of an amount of "from"; 0 while the rate is unknown. */
    public double convert(double amount, Currency2 from) {
        Double r = rate;
        if (r == null || r == 0d) {
            return 0d;
        }
        return from != null && StringUtils.equals(quoteCurrency, from.getName()) ? amount / r : amount * r;
    }

    @Override
    public String toString() {
        return "CurrencyPair[" + baseCurrency + "." + quoteCurrency + " conid=" + conid + " rate=" + rate + "]";
    }
}
