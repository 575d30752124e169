/*
 * Pairs a list of items with a long timestamp; both are fixed at construction and the list is
 * stored exactly as passed in.
 */
package app.timed;

import java.util.List;

public class TimedItems {
    public final long timestamp;
    public final List items;

    public TimedItems(long timestamp, List items) {
        this.timestamp = timestamp;
        this.items = items;
    }

    public List getItems() {
        return this.items;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
