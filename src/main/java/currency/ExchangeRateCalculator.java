package currency;

import app.fix.LineEntry;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import java.util.List;

/**
 * Asks for the rates of currency pairs and converts with them. The reply carries one CONID and
 * EXCHANGE_RATE group per pair asked for.
 */
public class ExchangeRateCalculator {

    public static final ExchangeRateCalculator INSTANCE = new ExchangeRateCalculator();

    /** How much of the other currency one unit of "from" buys in the pair; 0 while unknown. */
    public double getRate(CurrencyPair pair, Currency2 from) {
        return pair.convert(1d, from);
    }

    /**
     * Asks for the rate of the main pair and, when given, of the secondary one. The callback gets
     * the main pair's rate, then hears that all the rates are in.
     */
    public void requestRate(final CurrencyPair mainPair, final CurrencyPair secondaryPair, final Callback<Double> callback) {
        CurrencyRequest request = new CurrencyRequest(CurrencyRequest.RATES).with(AlertFieldIds.CONID, mainPair.getConid());
        if (secondaryPair != null) {
            request.with(AlertFieldIds.CONID, secondaryPair.getConid());
        }
        request.send(new CurrencyRequest.Reply() {
            @Override
            public void onError(String error) {
                callback.onFail(error);
            }

            @Override
            public void onResult(Message2 message) {
                for (List<LineEntry> group : CurrencyRequest.groups(message, AlertFieldIds.CONID)) {
                    String conid = AlertFieldIds.CONID.get(group);
                    Double rate = AlertFieldIds.EXCHANGE_RATE.get(group);
                    if (StringUtils.equals(conid, mainPair.getConid())) {
                        mainPair.setRate(rate);
                    } else if (secondaryPair != null && StringUtils.equals(conid, secondaryPair.getConid())) {
                        secondaryPair.setRate(rate);
                    }
                }
                if (mainPair.getRate() == null) {
                    callback.onFail("no rate for " + mainPair.getConid());
                    return;
                }
                callback.onData(mainPair.getRate());
                callback.onComplete();
            }
        });
    }

    public interface Callback<T> extends BaseCurrencyProvider.BaseCurrencyCallback<T> {
        void onComplete();
    }
}
