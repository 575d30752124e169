package app.timed;

/**
 * One leg of a timed combination order: the contract, its short- and long-side descriptions,
 * whether it is a regular leg, and the strategy it belongs to.
 */
public class TimedCondition {
    public final String conid;
    public final String shortSide;
    public final String longSide;
    public final boolean regular;
    public final String strategy;

    public TimedCondition(String conid, String shortSide, String longSide, boolean regular, String strategy) {
        this.conid = conid;
        this.shortSide = shortSide;
        this.longSide = longSide;
        this.regular = regular;
        this.strategy = strategy;
    }

    public String getConid() {
        return conid;
    }

    public String getShortSide() {
        return shortSide;
    }

    public String getLongSide() {
        return longSide;
    }

    public boolean isRegular() {
        return regular;
    }

    public String getStrategy() {
        return strategy;
    }
}
