/*
 * Builds a FIX message of type v from a scanner session. Fields go in this order: a new id, the
 * instrument, the type, optional filters and the exchange, then a version of 14 and a base64
 * bitmask of three default market data fields.
 */
package control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fix.FixMessage;
import app.impact.icons.MarketDataField;
import app.impact.icons.TagBitmask;
import atws.contract.info.ScannerContent;
import atws.contract.info.ScannerLookup;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

public class ParamsMessage extends FixMessage {

    /**
     * Shared and mutable; changing it alters the bitmask of every message built afterwards.
     */
    public static final List defaultFields = new ArrayList(Arrays.asList(
            MarketDataField.tag48, MarketDataField.tag50, MarketDataField.tag59));

    public ParamsMessage() {
        super("v");
    }

    public static void addSecondaryFields(ParamsMessage msg) {
        msg.addField(AlertFieldIds.versionField.withValue(14));
        final TagBitmask layoutMask = TagBitmask.fromTags(defaultFields);
        msg.addField(AlertFieldIds.bitmaskField.withValue(TagBitmask.toBase64(layoutMask)));
    }

    public static ParamsMessage fromSession(ScannerContent session) {
        ParamsMessage msg = new ParamsMessage();
        msg.addNewId();
        msg.addField(AlertFieldIds.instrumentField.withValue(session.getInstrument()));
        msg.addField(AlertFieldIds.typeField.withValue(session.getType()));
        String filters = ScannerLookup.writeTo(session.getFilters(),
                new StringBuffer()).toString();
        // Filters are left out when the scanner lookup writes nothing for them.
        if (StringUtils.isNotEmpty(filters)) {
            msg.addField(AlertFieldIds.filtersField.withValue(filters));
        }
        msg.addField(AlertFieldIds.exchangeField.withValue(session.getExchange()));
        // The secondary fields go last, after the exchange.
        addSecondaryFields(msg);
        return msg;
    }
}
