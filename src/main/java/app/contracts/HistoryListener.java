package app.contracts;

/**
 * Callback pair: text messages go to onText, and item lists go to onHistory.
 */
public interface HistoryListener {
    void onText(String str);

    void onHistory(ItemList itemList);
}
