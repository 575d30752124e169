/*
 * Turns order-status command events into OrderStatusListener calls. A failure without a message
 * reaches onError with a null response, a failure with a message wraps that message in an
 * OrderFailResponse, and a timeout is reported as onDone. Each message with a non-empty
 * POSITION_ID goes to onPosition, and every other message goes to onOrder.
 */
package orders;

import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import commands.BaseCommand;
import app.commands.CommandListener;

public class OrderEventHandler extends BaseCommand implements CommandListener {

    public final OrderStatusListener listener;

    public OrderEventHandler(OrderStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFail(String s) {
        listener.onError(s, null);
    }

    @Override
    public void onFailMessage(String s, AlertMessage m) {
        listener.onError(s, new OrderFailResponse(m));
    }

    @Override
    public void onTimeout() {
        listener.onDone();
    }

    @Override
    public void onMessage(AlertMessage m) {
        // The check reads the message body, so an empty position id counts as absent and the
        // message is treated as an order update.
        if (StringUtils.isNotEmpty(AlertFieldIds.POSITION_ID.extract(m.getBody()))) {
            OrderData2 data = new OrderData2(m);
            listener.onPosition(data);
        } else {
            OrderSubmitMessage submitMessage = new OrderSubmitMessage(m);
            listener.onOrder(submitMessage);
        }
    }
}
