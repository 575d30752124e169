/*
 * Bridges command callbacks to a ResultListener: error text passes straight through, and each
 * response is wrapped in a TradeResult, which parses the trade records.
 */
package app.trades;

import commands.BaseCommand;
import app.commands.CommandListener;
import app.fix.AlertMessage;

public class ResultListenerAdapter extends BaseCommand implements CommandListener {

    public final ResultListener listener;

    public ResultListenerAdapter(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String errorMessage) {
        listener.onError(errorMessage);
    }

    @Override
    public void onResponse(AlertMessage message) {
        listener.onResult(new TradeResult(message));
    }
}
