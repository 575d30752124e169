package app.optionchain;

/**
 * One strike of an expiration chain with the call and put contracts listed at it (conid and
 * exchange as the server sends them, "" when that side has none).
 */
public class StrikeRow {

    private final String strike;
    private final String call;
    private final String put;

    public StrikeRow(String strike, String call, String put) {
        this.strike = strike;
        this.call = call;
        this.put = put;
    }

    public String getStrike() {
        return strike;
    }

    public String strike() {
        return strike;
    }

    /**
     * The strike as a number; a strike that is not a number gives NaN, which compares false with
     * every limit.
     */
    public double getStrikeValue() {
        try {
            return Double.parseDouble(strike);
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }

    public String getCall() {
        return call;
    }

    public String getCallContract() {
        return call;
    }

    public String getPut() {
        return put;
    }

    public String getPutContract() {
        return put;
    }

    @Override
    public String toString() {
        return "StrikeRow[strike=" + strike + ", call=" + call + ", put=" + put + "]";
    }
}
