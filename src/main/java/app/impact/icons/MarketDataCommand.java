/*
 * Turns incoming alert messages into calls on a MarketDataSink. process first checks the message
 * against the id descriptor and passes the resolved text to onMessage. Otherwise, for a quote-type
 * message it builds a QuoteRequest, fills it through handleQuotes only when the sink's state is 1
 * or 2, and always hands it to accept. Any other message is logged as a warning.
 */
package app.impact.icons;

import app.commands.CommandListener;
import app.callbacks.DataCallback;
import app.commands.ResponseListener;
import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.LineEntry;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

import utils.CommonUtils2;
import utils.PipeVector;

public class MarketDataCommand implements DataCallback, CommandListener, ResponseListener {
	public final MarketDataSink processor;

	public MarketDataCommand(MarketDataSink processor) {
		super();
		this.processor = processor;
	}

	public static void handleQuotes(QuoteRequest quoteToComplete, AlertMessage alertMessage) {
		// extract quotes: the lines are split into groups, one group per quote
		final PipeVector quoteGroups = AlertUtils.findLineGroups(new int[] { AlertFieldIds.msgTypeField.getId()}, alertMessage.getLines(), false);
		final int size = quoteGroups.size();
		// Every group's fields go into the same quoteToComplete, in group order and then line
		// order.
		for (int i = 0; i < size; i++) {
			final PipeVector oneQuote = (PipeVector) quoteGroups.get(i);
			final int groupSize = oneQuote.size();
			for (int j = 0; j < groupSize; j++) {
				final LineEntry line = (LineEntry) oneQuote.get(j);
				final AlertFieldIds.AlertFieldType type = AlertFieldIds.findType(line.getTag());
				// A line with an unrecognized tag is logged and skipped, and the remaining lines
				// are still added.
				if (type != null) {
					quoteToComplete.addField(type.create(line.getValue()));
				} else {
					CommonUtils2.logError("mktdata.MarketDataCommand.handleQuotes: failed to recognize tag " + line);
				}
			}
		}
	}


	@Override
	public void process(AlertMessage alertMessage) {
		final Message2 message = alertMessage.getMessage();
		// The order of the checks matters: a message that matches both descriptors is handled as
		// an id message.
		if (AlertFieldIds.idDescriptor.matches(message)) {
			processor.onMessage(AlertFieldIds.idDescriptor.resolve(message));
		} else if (AlertFieldIds.msgTypeField.matches(message)) {
			final QuoteRequest quotes = new QuoteRequest();
			final int state = processor.getState();
			// In any other state the request goes out empty, so accept is still called once for
			// each quote-type message.
			if (state == 1 || state == 2) {
				handleQuotes(quotes, alertMessage);
			}
			// for other states we will set empty list of quotes
			processor.accept(quotes);
		} else {
			CommonUtils2.logWarning("can't recognize response [" + alertMessage + "]");
		}
	}

	@Override
	public String toString() {
		return "MarketDataCommand[" + hashCode() + ", m_processor=" + processor + "]";
	}
}
