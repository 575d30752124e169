package app.studies;

import java.util.HashMap;
import java.util.Map;

import utils.StringUtils;
import utils.StringVector;

/**
 * What a contract's chart offers on each exchange: the chart source (the "pan" of the chart key)
 * and the periods. The text holds entries separated by ";", each
 * "exchange:source:period|period|..."; an entry with an empty exchange serves exchanges that have
 * no entry of their own. The exponential moving average is offered for the contract as a whole.
 */
public class ChartInfo {

    public final boolean ema;
    public final Map<String, String> sources = new HashMap<>();
    public final Map<String, StringVector> periods = new HashMap<>();

    public ChartInfo(String text, boolean ema) {
        this.ema = ema;
        if (text != null) {
            for (String entry : text.split(";")) {
                String[] parts = entry.split(":", 3);
                if (parts.length < 2) {
                    continue;
                }
                String exchange = parts[0].trim();
                sources.put(exchange, parts[1].trim());
                periods.put(exchange, parts.length > 2 ? StringUtils.splitToList(parts[2].trim(), "|") : new StringVector());
            }
        }
    }

    public boolean hasEma() {
        return ema;
    }

    public String getPan(String exchange) {
        String source = exchange != null ? sources.get(exchange) : null;
        return source != null ? source : sources.get("");
    }

    public StringVector getPeriods(String exchange) {
        StringVector list = exchange != null ? periods.get(exchange) : null;
        if (list == null) {
            list = periods.get("");
        }
        return list != null ? list : new StringVector();
    }
}
