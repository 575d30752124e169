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
}
