/*
 * Gives request messages typed getters over their alert fields, each reading one AlertFieldIds
 * entry from the message, plus a static scan for the KEY tag over raw entries. A request counts as
 * key-only when it carries a KEY but no SEC_TYPE. The channel getter reports "PaXoS" whenever
 * Record.paxosMode is on, whatever the channel field holds.
 */
package app.contracts;

import app.fix.FixMessage;
import app.fix.LineEntry;
import app.xml.tags.AlertFieldIds;

import control.Record;

import java.util.List;

public abstract class BaseQueryRequest extends FixMessage {
    public BaseQueryRequest() {
        super("");
    }

    public BaseQueryRequest(BaseQueryRequest baseQueryRequest) {
        super(baseQueryRequest);
    }

    /**
     * Every element must be a LineEntry or the cast throws ClassCastException; an empty list gives
     * false.
     */
    public static boolean hasFlagField(List list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (((LineEntry) list.get(i)).getTagId() == AlertFieldIds.KEY.getId()) {
                return true;
            }
        }
        return false;
    }

    public String getName2() {
        return AlertFieldIds.SEC_TYPE.get(this);
    }

    /**
     * Adds every field of the other request to this one's field collection, after those it already
     * has.
     */
    public void mergeFrom(BaseQueryRequest baseQueryRequest) {
        getFields().addAll(baseQueryRequest.getFields());
    }

    public String getSubtitle() {
        return AlertFieldIds.SUBTITLE.get(this);
    }

    public String getExchange() {
        return AlertFieldIds.EXCHANGE.get(this);
    }

    public boolean isKeyOnly() {
        return AlertFieldIds.KEY.get(this) != null && AlertFieldIds.SEC_TYPE.get(this) == null;
    }

    public String getChannel() {
        return Record.paxosMode ? "PaXoS" : AlertFieldIds.CHANNEL.get(this);
    }

    public String getTicker() {
        return AlertFieldIds.TICKER.get(this);
    }

    public int getCount() {
        return AlertFieldIds.COUNT.getValue(this);
    }
}
