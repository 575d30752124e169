package charting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.studies.TradePageCounterItem;
import app.studies.ValueRow;
import control.PriceRule;

/**
 * The price rows of a painted chart with what the web chart needs to show them: the factors that
 * turn the stored integers back into prices and volumes, the first bar's time and the price
 * increments of the contract (edges paired with formats by index).
 */
public class GraphData {

    /** A time that the web chart takes in FIX form. */
    public static class Time {
        public final long millis;

        public Time(long millis) {
            this.millis = millis;
        }

        /** UTC "yyyyMMdd-HH:mm:ss". */
        public String fixDateStr() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(millis));
        }
    }

    public final TradePageCounterItem prices;
    public final long volumeFactor;
    public final List<String> priceIncrementEdges;
    public final List<String> priceIncrementFormats;

    public GraphData(TradePageCounterItem prices, long volumeFactor, List<String> priceIncrementEdges, List<String> priceIncrementFormats) {
        this.prices = prices;
        this.volumeFactor = volumeFactor;
        this.priceIncrementEdges = priceIncrementEdges;
        this.priceIncrementFormats = priceIncrementFormats;
    }

    public long factor() {
        return prices.getMultiplier();
    }

    public long volumeFactor() {
        return volumeFactor;
    }

    public Time startTime() {
        return new Time(prices.getStartTime());
    }

    public int size() {
        return prices.size();
    }

    public ValueRow tick(int index) {
        return prices.tick(index);
    }

    public PriceRule priceRule() {
        return prices.getPriceRule();
    }

    public List<String> priceIncrementEdges() {
        return priceIncrementEdges;
    }

    public List<String> priceIncrementFormats() {
        return priceIncrementFormats;
    }
}
