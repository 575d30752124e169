/*
 * Receives MarketDataCommand's output: the text of id messages, a state code that gates quote
 * parsing, and filled quote requests.
 */
package app.impact.icons;

public interface MarketDataSink {
	void onMessage(String message);
	int getState();
	void accept(QuoteRequest request);
}
