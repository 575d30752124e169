/*
 * Order message built either locally for a new order or from a received alert message. The local
 * constructor uses type "m", while the alert constructor uses "?" and copies only the message
 * type, CONID and order id from the received body; other fields are added later, as
 * OrderColumns.fillOrder does.
 */
package orders;

import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.MessageBody;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

public class OrderMessage extends FixMessage {

    public OrderMessage() {
        super("m");
    }

    public OrderMessage(AlertMessage m) {
        super("?");

        MessageBody mx = new MessageBody(m.getBody());
        addField(AlertFieldIds.MESSAGE_TYPE.create(AlertFieldIds.MESSAGE_TYPE.extract(mx)));
        addField(AlertFieldIds.CONID.create(AlertFieldIds.CONID.extract(mx)));
        // The order id is stored through createLong, so it is read back as a Long.
        addField(AlertFieldIds.ORDER_ID.createLong(AlertFieldIds.ORDER_ID.extract(mx))); // Order ID
    }

    @Override
    public String format(String separator) {
        // Formatting an order message always yields the debug string built with the given
        // separator.
        return buildDebugString(separator);
    }

    @Override
    public boolean isOrderMessage() {
        return true;
    }

    public boolean hasConidex() {
        // Despite the method name, the test looks at the CONID field and is true only when it
        // holds a non-empty string.
        return StringUtils.isNotEmpty((CharSequence) AlertFieldIds.CONID.getValue(this));
    }

    public static OrderMessage createOrderMessage(Long orderId, boolean isSell, long timestamp) {
        OrderMessage order = new OrderMessage();
        order.setTimestamp(timestamp);
        order.addNewId();
        // A sell order gets message type "S" and any other order gets "Q"; isSideC checks this
        // same field for "C".
        order.addField(AlertFieldIds.MESSAGE_TYPE.create(isSell ? "S" : "Q"));
        order.addField(AlertFieldIds.ORDER_ID.createLong(orderId));
        return order;
    }

    public boolean isSideC() {
        return StringUtils.equalsString(AlertFieldIds.MESSAGE_TYPE.getValue(this), "C");
    }
}
