package refresh;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

/**
 * Pull-to-refresh of a table: a pull asks for new data (onDataChanged), and the table's header row
 * (adapter position 0 unless bindHint says otherwise) shows the controller's state while it is visible.
 */
public abstract class SwipeRefreshController implements SwipeRefreshLayout.OnRefreshListener {

    private final OneWayScrollPaceableRecyclerView recyclerView;
    private final SwipeRefreshLayout swipeLayout;
    private boolean headerVisible;
    private int headerPosition;

    public SwipeRefreshController(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout swipeLayout) {
        this.recyclerView = recyclerView;
        this.swipeLayout = swipeLayout;
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(this);
        }
    }

    @Override
    public void onRefresh() {
        onDataChanged();
    }

    /** The user pulled the table down: its data is to be refreshed. */
    public abstract void onDataChanged();

    /** The header is shown while a sort was requested. */
    public void setSortRequested(boolean requested) {
        setHeaderVisible(requested);
    }

    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;
        updateHeader();
    }

    /** Binds the header row again while it is shown. */
    public void updateHeader() {
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        if (headerVisible && adapter != null && adapter.getItemCount() > headerPosition) {
            adapter.notifyItemChanged(headerPosition);
        }
    }

    /** The row at this adapter position shows the hint (the header row). */
    public void bindHint(int position) {
        headerPosition = position;
    }

    /** The refresh spinner takes the colour of the header's text. */
    public void bindRow(int textColor) {
        if (swipeLayout != null) {
            swipeLayout.setColorSchemeColors(textColor);
        }
    }

    public void stopRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
    }
}
