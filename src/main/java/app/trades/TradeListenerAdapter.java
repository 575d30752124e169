package app.trades;

import commands.BaseCommand;
import app.fix.AlertMessage;

/**
 * Adapter that forwards command results and errors to a TradeListener.
 */
public class TradeListenerAdapter extends BaseCommand {

    public final TradeListener listener;

    /**
     * Creates an adapter wrapping the given TradeListener.
     *
     * @param listener the TradeListener to forward events to
     */
    public TradeListenerAdapter(TradeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String errorMessage) {
        listener.onError(errorMessage);
    }

    @Override
    public void onResponse(AlertMessage message) {
        Trade trade = new Trade();
        TradeFieldMapper.addFieldDescriptions(message, trade);
        listener.onTrade(trade);
    }
}
