package orders;

import app.fix.AlertMessage;
import commands.BaseCommand;

/**
 * One of callback listener (a listener can report only one error or one result)
 */
public class OneShotListener extends BaseCommand {

    public OrderEventListener listener;

    public OneShotListener(OrderEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFail(String s) {
        listener.onError(s);
        // The listener is null after the first error or result, so each instance reports once.
        listener = null;
    }

    @Override
    public void onMessage(final AlertMessage m) {
        // Every reply is read as an algo configuration response.
        AlgoConfigResponse response = AlgoConfigResponse.fromMessage(m);
        listener.onResult(response);
        listener = null;
    }
}
