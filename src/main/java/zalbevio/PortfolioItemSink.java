/*
 * Receives portfolio rows to add, to update under a key, or to remove.
 */
package zalbevio;

public interface PortfolioItemSink {
    void addItem(PortfolioRow row);
    void updateItem(String key, PortfolioRow row);
    void removeItem(PortfolioRow row);
}
