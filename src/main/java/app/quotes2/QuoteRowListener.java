/*
 * Callback for quote rows: a flush signal and per-row item updates.
 */
package app.quotes2;

public interface QuoteRowListener {
    void onFlush();

    void onItemUpdated(QuotesTableRow quotesTableRow);
}
