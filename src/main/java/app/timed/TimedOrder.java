package app.timed;

import java.util.List;

/**
 * One combination order of a timed condition: its legs (TimedCondition), its description and its
 * expiry time; the list is stored as passed.
 */
public class TimedOrder {
    public final List legs;
    public final String summary;
    public final long expiryDate;

    public TimedOrder(List legs, String summary, long expiryDate) {
        this.legs = legs;
        this.summary = summary;
        this.expiryDate = expiryDate;
    }

    public List getLegs() {
        return legs;
    }

    public String getSummary() {
        return summary;
    }

    public long getExpiryDate() {
        return expiryDate;
    }
}
