/*
 * Table model for the partitioned portfolio list that holds a CymeRexLogic helper, built once in
 * the constructor, and passes most of its calls straight on to it. The subscribe and unsubscribe
 * lifecycle, listener detach, sorting, filters and row expansion all end in that helper. The
 * attached listener is cast to CymeRexAdapter for loading state and to BasePortfolioTable for
 * layout changes. Sorting is applied only after the helper reports that its snapshot has arrived.
 */
package cymerex;

import android.os.Bundle;
import atws.activity.partitions.CymeRexAdapter;
import atws.activity.partitions.ReadOnlyPartitionActivity;
import atws.activity.portfolio.BasePortfolioTable;
import atws.activity.portfolio.PortfolioQueuedTable;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.InteractiveAdvisorsDialog;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.TableCallbacks;
import impact.ReadOnlyPartitionUtil;
import java.util.List;
import app.partition.portfolio.CymeRexLogic;
import app.partition.portfolio.CymeRexRow;
import app.partition.portfolio.PartitionedRowsAnimation;
import app.partition.portfolio.PortfolioUiCallbacks;
import app.partition.portfolio.RowAnimator;
import ia.IaSimulation;
import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVioType;

public class CymeRexTableModel extends PortfolioQueuedTable implements PortfolioUiCallbacks {

  public CymeRexTableModel(CymeRexAdapter listener, int contextColColumnIndex, int levelColColumnIndex) {
    super(listener);
    m_partitionHelper = createPartitionHelper(contextColColumnIndex, levelColColumnIndex);
  }

  public CymeRexLogic createPartitionHelper(int contextColColumnIndex, int levelColColumnIndex) {
    // The anonymous subclass changes what a subsection click does when goingUp is true. For
    // example, a click on a read-only row, or any click while simulation mode is on, opens the
    // partition screen. A click on a restricted row, or any click while the global read-only flag
    // is set, shows a message. In every other case, including any click with goingUp false, the
    // helper's default handling runs.
    return new CymeRexLogic(this, contextColColumnIndex, levelColColumnIndex) {
      @Override
      public void onSubsectionClick(int position, CymeRexRow row, RowAnimator animation, boolean goingUp) {
        CymeRexRow.SubsectionRow subsectionRow = row.getSubsection();

        boolean isReadOnly = subsectionRow.isReadOnly();
        if (goingUp && (isReadOnly || IaSimulation.getSimulationMode())) {
          ReadOnlyPartitionActivity.showPartition(subsectionRow.getAccountId(), subsectionRow.getDisplayName());
        } else {
          boolean isRestricted = subsectionRow.isRestricted();
          if (goingUp && (isRestricted || ReadOnlyPartitionUtil.readOnly)) {
            ReadOnlyPartitionUtil.showReadOnlyMessage(subsectionRow.getAccountId());
          } else {
            super.onSubsectionClick(position, row, animation, goingUp);
          }
        }
      }
    };
  }

  public void reload() {
    // Clearing the helper is all a reload does; PartitionPortfolioSubscription.bind calls this
    // after its own super.bind.
    m_partitionHelper.cleanup();
  }

  @Override
  public void subscribe() {
    // The base subscription starts first, and the helper's data subscription follows at once.
    super.subscribe();
    m_partitionHelper.subscribeDataNow();
  }

  @Override
  public void unsubscribe() {
    super.unsubscribe();
    // The true argument goes to the helper's unsubscribe after the base unsubscribe has finished.
    m_partitionHelper.unsubscribeData(true);
  }

  @Override
  public void setListener(TableCallbacks listener) {
    super.setListener(listener);
    // Detaching the listener also drops the helper's data, so rows are rebuilt when a listener is
    // attached again.
    if (listener == null) {
      m_partitionHelper.clearData();
    }
  }

  @Override
  public void setLoading(boolean isLoading) {
    // The listener must be a CymeRexAdapter. With no listener attached, the loading
    // state is dropped.
    CymeRexAdapter tableAdapter = (CymeRexAdapter) getListener();

    if (tableAdapter != null)
      tableAdapter.scheduleSetExpanded(isLoading);
  }

  @Override
  public boolean matchesFilter(PortfolioSorting sorting, boolean unusedHasMore, boolean unusedIsSingle, boolean isInternallyTriggered) {
    // Before the snapshot arrives, the sort is not saved or applied, and false tells the caller it
    // was ignored. After it, the choice is persisted first, then applied, then the shared layout
    // and this table are notified.
    if (m_partitionHelper.isSnapshotReceived()) {
      ConfigStorage.instance.saveSorting(sorting, unusedHasMore, unusedIsSingle);
      m_partitionHelper.changeSorting(sorting, unusedHasMore, unusedIsSingle, isInternallyTriggered);
      LayoutManager.getCymeRexLayout().notifyDataChanged();
      notifyChange();
      return true;
    }
    log().debug(".sortingTypeChanged ignored - snapshot not yet received");
    return false;
  }

  public void setViewMode(int viewMode) {
    m_partitionHelper.collapsePartition(viewMode);
  }

  @Override
  public void setExpanded(boolean viewMode) {

    // The listener must be a BasePortfolioTable here, or the cast throws ClassCastException; with
    // no listener the layout change is skipped.
    BasePortfolioTable tableAdapter = (BasePortfolioTable) getListener();
    if (tableAdapter != null) {
      tableAdapter.onLayoutChanged(viewMode);
      tableAdapter.getTableView().invalidate();
    }
  }

  public boolean hasData() {
    return m_partitionHelper.hasSingleSection();
  }

  @Override
  public String getTag() {
    return "CymeRexTableModel";
  }

  public boolean isAllExpanded() {
    // This reports the helper's animating-or-pending state.
    return m_partitionHelper.isAnimatingOrPending();
  }

  public void setFilter(String contextName) {
    m_partitionHelper.setViewportRowKey(contextName);
  }

  public void setSearchText(String searchFilterText) {
    m_partitionHelper.setExpandedRowKey(searchFilterText);
  }

  public void setPortfolioType(ZalbeVioType portfolioType) {
    m_partitionHelper.setPortfolioType(portfolioType);
  }

  public List getItems2() {
    // The stored list reference is returned as is, so callers and setItems share the same list
    // object.
    return m_items;
  }

  public void setItems(List row) {
    m_items = row;
  }

  public void updateRow(int position, CymeRexRow row, PartitionedRowsAnimation animation, boolean show) {
    m_partitionHelper.onItemClick(position, row, animation, show);
  }

  public void expandAll() {
    m_partitionHelper.resubscribe(true);
  }

  public void setRowExpanded(int position, int parentPosition, boolean show) {
    // The position, parent position and show flag are passed to the helper as a viewport change.
    m_partitionHelper.viewportPositionChanged(position, parentPosition, show);
  }

  public void clearPartitions() {
    m_partitionHelper.clearPartitionRows();
  }

  @Override
  public CymeRexTableModel getTable() {
    return this;
  }

  @Override
  public void setTitle(String title) {
    TableCallbacks tableAdapter = getListener();

    if (tableAdapter != null) {
      // The advisors-shown flag is stored before the dialog with id 107 is opened with the title
      // in its bundle; without a listener neither happens.
      ConfigStorage.instance.setInteractiveAdvisorsShown(true);
      Bundle bundle = InteractiveAdvisorsDialog.createBundle(title);
      tableAdapter.getActivity7().showDialog(107, bundle);
    }
  }

  public List m_items;
  public final CymeRexLogic m_partitionHelper;

  public CymeRexLogic getPartitionHelper() {return m_partitionHelper;}
}
