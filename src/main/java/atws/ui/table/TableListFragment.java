/*
 * Fragment base for screens that show a table in either a ListView or a RecyclerView. The content
 * view is found lazily by the subclass's layout id and cached in one of two fields; clearRootView
 * drops both so the next lookup searches again. Attaching puts the subclass's adapter on whichever
 * view exists and calls onDataReset on it; detaching sets a null adapter on that view.
 */
package atws.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.TableCallbacks;

public abstract class TableListFragment<T extends BaseSubscription> extends BaseFragment<T> {
  public ListView m_listView = null;
  public RecyclerView m_layoutView = null;

  @Override
  public void clearRootView() {
    m_listView = null;
    m_layoutView = null;
    super.clearRootView();
  }

  public abstract TableCallbacks createAdapter();

  /** The adapter of the table (as createAdapter). */
  public TableCallbacks getTableAdapter() {
    // Each call invokes createAdapter, so whether the same instance comes back depends on the
    // subclass.
    return createAdapter();
  }

  public void attachAdapter() {
    ListView listView = getListView();
    if (listView != null) {
      // A ListView is preferred; for list layouts createAdapter must return a BaseTableAdapter or
      // the cast fails.
      attachListAdapter(listView, createAdapter());
    } else {
      RecyclerView recyclerView = getRecyclerView();
      if (recyclerView != null) {
        attachRecyclerAdapter(recyclerView, createAdapter());
      }
    }
  }

  /** Takes the adapter off the list (or recycler) view again. */
  public void detachAdapter() {
    ListView listView = getListView();
    if (listView != null) {
      listView.setAdapter(null);
    } else {
      RecyclerView recyclerView = getRecyclerView();
      if (recyclerView != null) {
        recyclerView.setAdapter(null);
      }
    }
  }

  public void attachListAdapter(ListView aListView, TableCallbacks adapter) {
    aListView.setAdapter((BaseTableAdapter) adapter);
    adapter.onDataReset();
  }

  public void attachRecyclerAdapter(RecyclerView aRecyclerView, TableCallbacks adapter) {
    // Skips setAdapter when this adapter is already attached, avoiding a rebuild of the recycler's
    // views; onDataReset still runs either way.
    if (aRecyclerView.getAdapter() != adapter) {
      aRecyclerView.setAdapter((BaseFixedColumnTableModelAdapter) adapter);
    }
    adapter.onDataReset();
  }

  public ListView getListView() {
    // The lookup runs only while both fields are null; if the found view is neither type, every
    // call searches again.
    if (m_listView == null && m_layoutView == null) {
      findContentView();
    }
    return m_listView;
  }

  public RecyclerView getRecyclerView() {
    if (m_listView == null && m_layoutView == null) {
      findContentView();
    }
    return m_layoutView;
  }

  public View findContentView() {
    final View contentView = findViewById(getLayoutId());
    if (contentView instanceof ListView) {
      m_listView = (ListView) contentView;
    } else if (contentView instanceof RecyclerView) {
      m_layoutView = (RecyclerView) contentView;
    }
    return contentView;
  }

  public abstract int getLayoutId();

  /** The same id under the name some subclasses give it; they answer getLayoutId with it. */
  public int getLayoutId8() {
    return getLayoutId();
  }

  public void resetAdapter() {
    // Only the list field is cleared, so a cached RecyclerView stays; the adapter from
    // createAdapter is then told the scroll ended.
    m_listView = null;
    refreshData(createAdapter());
  }

  public void refreshData(TableCallbacks adapter) {
    adapter.onScrollEnd();
  }
}
