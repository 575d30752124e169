/*
 * Turns alert responses into trade messages. parseTrades passes the execution-id tag to
 * AlertUtils.splitRecords to separate the body into records and makes one Trade per record. Each
 * tag value is parsed with the TradeField description when the tag is known there, otherwise with
 * the matching AlertFieldIds type, and tags with no value or no parser are dropped.
 * addFieldDescriptions instead adds one header field per TradeField, taken from the message's own
 * fields.
 */
package app.trades;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import trades.TradeField;

public abstract class TradeFieldMapper {

    public static final int[] tagIds = {AlertFieldIds.executionId.tagId()};

    public static List<FixMessage> parseTrades(AlertMessage alert) {
        List<FixMessage> trades = new ArrayList<>();

        Iterable<Message2> it = AlertUtils.splitRecords(tagIds, alert.getBody());
        for (Message2 message: it) {
            // The Trade is listed before its fields are added, so a record with no usable tag
            // still yields an empty Trade.
            FixMessage trade = new Trade();
            trades.add(trade);
            for (Integer tagId: (Set<Integer>) message.keySet()) {
                PortfolioChild field = null;
                TradeField tradeField = TradeField.getByTagId(tagId);
                String val = message.getValue(tagId);
                if (val != null) {
                    if (tradeField != null) {
                        field = tradeField.description().parse(val);
                    } else {
                        AlertFieldIds.AlertFieldType tag = AlertFieldIds.byTagId(tagId);
                        if (tag != null) {
                            field = tag.parse(val);
                        }
                    }
                }
                if (field != null) {
                    trade.addField(field);
                }
            }
        }

        return trades;
    }

    public static void addFieldDescriptions(AlertMessage message, FixMessage object) {
        Message2 fields = message.getFields();
        for (TradeField f: TradeField.values()) {
            object.addField(f.description().getHeader(fields));
        }
    }


}
