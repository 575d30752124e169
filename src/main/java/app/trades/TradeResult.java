/*
 * Wraps one alert response. At construction it records whether the message fields contain a
 * rejection tag and parses the body into trades, and both results are fixed afterwards.
 */
package app.trades;

import java.util.ArrayList;
import java.util.List;

import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

public class TradeResult {

    public final List<FixMessage> fields = new ArrayList<>();
    public final boolean hasRejection;

    public TradeResult(AlertMessage message) {
        Message2 fieldMap = message.getFields();
        hasRejection = AlertFieldIds.rejection.find(fieldMap) != null;
        fields.addAll(TradeFieldMapper.parseTrades(message));
    }

    /**
     * The live list is returned, so changes made by callers show up in this result.
     */
    public List<FixMessage> getTrades() {
        return fields;
    }

    public boolean isRejected() {
        return hasRejection;
    }
}
