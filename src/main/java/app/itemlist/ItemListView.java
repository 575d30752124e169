/*
 * View side of the item list: receives the changed row indexes and shows message text.
 */
package app.itemlist;

public interface ItemListView {

    void updateItems(int[] updateIndex, boolean reset, boolean keyChanged, int highlightIdx, boolean needsUpdate);

    void showMessage(String message);

}
