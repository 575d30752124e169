/*
 * Builds an order request for one account. It carries the account id, the requested fields as a
 * base64 tag bitmask and the client number. It adds at most one of the route code or the order
 * reference, then an optional sequence number, and always sets the detailed flag to true.
 */
package app.trades;

import app.impact.icons.TagBitmask;
import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import app.logging.StringUtils;
import utils.CommonUtils2;

public class OrderRequest extends FixMessage {

    public OrderRequest() {
        super("j");
    }

    public static FixMessage createOrderRequest(String accountId, TagBitmask fields, int clientId, String cqcInstId, String permId, long seqNo) {
        FixMessage message = new OrderRequest();
        message.addNewId();
        message.addField(AlertFieldIds.accountId.create(accountId));

        String bitMaskData = TagBitmask.toBase64(fields);
        message.addField(AlertFieldIds.tmTagBitmaskData.create(bitMaskData));

        message.addField(AlertFieldIds.clientNumber.create(clientId));
        // permId wins over cqcInstId: when both are non-empty only the route code is sent, and
        // when both are empty neither reference is added.
        if (StringUtils.isNotEmpty(permId)) {
            message.addField(AlertFieldIds.routeCode.create(permId));
        } else if (StringUtils.isNotEmpty(cqcInstId)) {
            message.addField(AlertFieldIds.orderReference.create(cqcInstId));
        }

        // seqNo is added only when CommonUtils2.isZeroOrMaxLong rejects it, so the values it
        // accepts mean "no sequence number".
        if (!CommonUtils2.isZeroOrMaxLong(seqNo)) {
            message.addField(AlertFieldIds.sequenceNumber.create(seqNo));
        }

        message.addField(AlertFieldIds.detailed.create(true));

        return message;
    }

}
