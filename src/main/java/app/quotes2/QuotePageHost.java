/*
 * Gives access to a host's QuotePage and lets callers request a refresh.
 */
package app.quotes2;

public interface QuotePageHost {
    QuotePage getQuotePage();

    void refresh();
}
