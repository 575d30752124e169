package app.contracts;

/**
 * Callback pair: text messages go to onText, and item lists go to onItems.
 */
public interface HistoryListener {
    void onText(String str);

    void onItems(ItemList itemList);
}
