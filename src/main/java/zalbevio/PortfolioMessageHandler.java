/*
 * Wraps each incoming alert message in a PortfolioRow and passes it to the sink: the base
 * onMessage removes the row and onUpdate updates it under the given key, while AddingHandler's
 * onMessage adds it instead. FlaggedHandler differs only by also implementing FlaggedListener, and
 * PlainHandler adds no behavior.
 */
package zalbevio;

import commands.BaseCommand;
import command.CommandHandler;
import app.commands.CommandListener;
import command.FlaggedListener;

import app.fix.AlertMessage;

/**
 * Turns incoming alert messages into rows and hands them to the sink under the "zalbevio" topic.
 */
public class PortfolioMessageHandler extends BaseCommand
        implements CommandListener, CommandHandler {
    public final PortfolioItemSink sink;

    public PortfolioMessageHandler(PortfolioItemSink sink) {
        this.sink = sink;
    }

    @Override
    public void onMessage(AlertMessage msg) {
        PortfolioRow row = new PortfolioRow(msg);
        // In the base handler and the Flagged and Plain subclasses, a plain message removes the
        // row rather than adding it.
        sink.removeItem(row);
    }

    @Override
    public void onUpdate(String key, AlertMessage msg) {
        PortfolioRow row = new PortfolioRow(msg);
        sink.updateItem(key, row);
    }

    /**
     * Key notifications are ignored.
     */
    @Override
    public void onKey(String key) {}

    @Override
    public String getTopic() {
        return "zalbevio";
    }

    public static class FlaggedHandler extends PortfolioMessageHandler
            implements FlaggedListener {
        public FlaggedHandler(PortfolioItemSink sink) {
            super(sink);
        }
    }

    public static class PlainHandler extends PortfolioMessageHandler {
        public PlainHandler(PortfolioItemSink sink) {
            super(sink);
        }
    }

    public static class AddingHandler extends PortfolioMessageHandler {
        public AddingHandler(PortfolioItemSink sink) {
            super(sink);
        }

        @Override
        public void onMessage(AlertMessage msg) {
            PortfolioRow row = new PortfolioRow(msg);
            sink.addItem(row);
        }
    }
}
