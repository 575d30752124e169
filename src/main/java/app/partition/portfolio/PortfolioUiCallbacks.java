package app.partition.portfolio;

import app.rows.RowCallback;

import atws.shared.ui.table.BaseTableModel;

/**
 * Screen-side operations the portfolio logic calls, on top of the row events inherited from
 * RowCallback.
 */
public abstract interface PortfolioUiCallbacks extends RowCallback
{
  public abstract void postToUi(Runnable paramRunnable);

  public abstract void setLoading(boolean paramBoolean);

  public abstract BaseTableModel getTable();

  public abstract void refresh();

  public abstract void showMessage(String paramString, int paramInt);

  public abstract void setExpanded(boolean paramBoolean);

  public abstract void collapse();

  public abstract void setTitle(String paramString);

  /** Runs the action later on the screen's thread. */
  default void runDelayed(Runnable action) {
    postToUi(action);
  }

  /** No position row stays expanded. */
  default void resetExpandedRow() {
    collapse();
  }

  /** The position row of the key, at the index, is shown expanded again. */
  default void restoreExpandedRow(String rowKey, int index) {
    setExpanded(true);
  }

  /** Shows or hides the loading state over the rows. */
  default void showLoadingVeil(boolean show) {
    setLoading(show);
  }

  /** A snapshot was applied to the rows; they are drawn again. */
  default void onSnapshotProcessed(boolean onPartitionTree) {
    refresh();
  }

  /** The portfolio came back sorted; the rows are drawn again. */
  default void onSortChanged() {
    refresh();
  }

  /** A position changed; the rows are drawn again. */
  default void updatePosition(zalbevio.PortfolioHolder holder) {
    refresh();
  }
}
