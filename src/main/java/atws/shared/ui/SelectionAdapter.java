package atws.shared.ui;

/**
 * Receives item selections from a selection list.
 */
public interface SelectionAdapter {
    /**
     * Called when the item at the given position is selected from the list.
     */
    void onPositionSelected(int position);

    /**
     * Refresh the adapter
     */
    void notifyDataSetChanged();
}
