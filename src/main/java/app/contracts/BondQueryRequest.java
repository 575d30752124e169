/*
 * Builds a "bo" request with a fresh id and, only when the given code is non-empty, a
 * contract-code field, so null or "" yields an id-only request.
 */
package app.contracts;

import app.fix.FixMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

public class BondQueryRequest extends FixMessage {
    public BondQueryRequest() {
        super("bo");
    }

    public static BondQueryRequest createForCode(String str) {
        BondQueryRequest bondQueryRequest = new BondQueryRequest();
        bondQueryRequest.addNewId();
        if (StringUtils.isNotEmpty(str)) {
            bondQueryRequest.addField(AlertFieldIds.CONTRACT_CODE.create(str));
        }
        return bondQueryRequest;
    }
}
