/*
 * Rebuilds a market query from raw line entries. Each entry's tag id picks a field type that turns
 * the raw value into a field, which is added to the request; the security-types entry is the
 * exception and is parsed into the types list instead. extras is built from the same entries only
 * when a contract-code entry is present and stays null otherwise.
 */
package app.contracts;

import app.fix.AlertUtils;
import app.fix.LineEntry;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import app.xml.tags.StringTag;

import java.util.List;

public class MarketQueryRequest extends BaseQueryRequest {
    public List types;
    public ContractDetailsMessage extras;

    public static MarketQueryRequest fromFields(List list) {
        MarketQueryRequest marketQueryRequest = new MarketQueryRequest();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            LineEntry lineEntry = (LineEntry) list.get(i);
            AlertFieldIds.AlertFieldType fieldType = AlertFieldIds.byId(lineEntry.getTagId());
            PortfolioChild field = fieldType.newField(lineEntry.getValue());
            // the type list is kept parsed instead of as a plain field
            if (fieldType == AlertFieldIds.SEC_TYPES) {
                // The cast assumes the SEC_TYPES field type produces a StringTag.
                marketQueryRequest.types = SecurityType.parseTypes(((StringTag) field).getRawValue());
            } else {
                marketQueryRequest.addField(field);
            }
        }
        if (AlertUtils.containsField(list, AlertFieldIds.CONTRACT_CODE)) {
            marketQueryRequest.extras = ContractDetailsMessage.fromChainTags(list);
        }
        return marketQueryRequest;
    }
}
