/*
 * Defines the preview request message ("OP") built from an order item. PreviewMessage pulls the
 * primary text, the secondary text and the JSON payload out of a received alert. PreviewForwarder
 * creates PreviewMessage instances and passes them to its callback.
 */
package order.state;

import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

import orders.OrderItem;
import orders.OrderSubmitMessage;

public class OrderPreview extends OrderSubmitMessage {
    public OrderPreview() {
        super("OP");
    }

    public static FixMessage newSubmitMessageFromOrder(OrderItem item) {
        OrderPreview out = new OrderPreview();
        // initFields runs before serializeTo, so the order item writes into a message whose fields
        // are already set up.
        out.initFields();

        item.serializeTo(out);
        return out;
    }

    public static class PreviewMessage {

        public final String primaryText;
        public final String secondaryText;
        public final String payload;

        /**
         * The primary and secondary text and the JSON payload are taken from the alert's message.
         */
        public PreviewMessage(AlertMessage alertMessage) {
            final Message2 message = alertMessage.getMessage();
            primaryText = AlertFieldIds.PRIMARY_TEXT.read(message);
            secondaryText = AlertFieldIds.SECONDARY_TEXT.read(message);
            payload = AlertFieldIds.ORDER_JSON_PAYLOAD.read(message);
        }

        /** The preview as JSON, as the OCA preview reads it. */
        public String jsonPayload() {
            return payload;
        }

        public String getSecondaryText() {
            return secondaryText;
        }

        public String getPrimaryText() {
            return primaryText;
        }

        @Override
        public String toString() {
            // A null secondary text prints as an empty string, so displaying the message never
            // shows "null".
            return secondaryText == null ? "" : secondaryText;
        }
    }
}
