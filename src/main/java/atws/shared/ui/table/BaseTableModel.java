package atws.shared.ui.table;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import localization.Strings;

import amc.table.ListState;

import app.model.FactoryHolder;
import app.model.ItemList;
import app.model.ListContainer;
import app.model.ListModel;

import app.nav.AppFacade;

import app.resources.StringIds;

import control.Control;

import utils.PipeVector;
import utils.PrefixedLogger2;

public class BaseTableModel extends ListModel {
    public TableCallbacks listener;
    public boolean eventsSuspended;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Resolved once at class initialization, so getLoadingMessage keeps this text from then on.
     */
    public static final String tag = Strings.get(StringIds.LOADING);
    public static final PrefixedLogger2 logger2 = new PrefixedLogger2("PPTM: ");

    public BaseTableModel(TableCallbacks listener) {
        this(listener, new FactoryHolder());
    }

    public BaseTableModel(TableCallbacks listener, ListContainer container) {
        super(container);
        this.listener = listener;
    }

    /** The rows of the table, as the list model holds them. */
    public ItemList getRows() {
        return getItems();
    }

    public TableCallbacks getListener() {
        return listener;
    }

    public void setListener(TableCallbacks listener) {
        this.listener = listener;
    }

    public void addRow(PipeVector row) {
        getItems().addAll2(row);
        // A reset event with the new size fires after every added row.
        notifyChanged(EVENT_RESET, getItems().size());
    }

    @Override
    public String getErrorMessage() {
        return Strings.get(StringIds.ERROR);
    }

    /**
     * Falls back to the platform context when there is no listener or it has no activity.
     */
    public Context getContext4() {
        ContextWrapper wrapper = listener != null ? listener.getActivity7() : null;
        return wrapper == null ? AppFacade.getPlatformAccess().getContext() : wrapper;
    }

    @Override
    public String getLoadingMessage() {
        return tag;
    }

    @Override
    public String getEmptyMessage() {
        return Strings.get(StringIds.EMPTY);
    }

    /**
     * The text shown above the table: the message of the table's state (loading, empty, error),
     * empty once loaded.
     */
    public String getTitle() {
        return getMessage();
    }

    /**
     * Tells the listener that the whole table changed; models that load their rows reload them.
     */
    public void refresh() {
        notifyChanged(EVENT_RESET, getItems().size());
    }

    /**
     * A view took the model as its listener: the rows are shown again.
     */
    public void onBind() {
        refresh();
    }

    public void clearRows() {
        // No change event fires here.
        getItems().removeAllElements();
    }

    @Override
    public String getTag() {
        return "BaseTableModel";
    }

    public final void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public boolean requestUpdate(boolean asyncDataProvider, int id, Runnable runnable) {
        // Reading the field once means a concurrent setListener cannot null it between the check
        // and the call.
        TableCallbacks listener = this.listener;
        if (listener == null) {
            return false;
        } else {
            return listener.runWhenReady(asyncDataProvider, id, runnable);
        }
    }

    public void postToUi(Runnable runnable) {
        postToMain(runnable);
    }

    @Override
    public void applySelection(int[] list) {
        TableCallbacks listener = this.listener;
        if (listener == null) return;
        // While events are suspended they are dropped, not queued. The drop is logged only when
        // debug is enabled.
        if (eventsSuspended) {
            if (Control.isDebugEnabled()) {
                logger2.debug("fireDataChangedEvent([]) ignored on " + this);
            }
        } else {
            listener.setColumnOrder(list);
        }
    }

    @Override
    public void notifyChanged(final int eventType, final int index) {
        TableCallbacks listener = this.listener;
        if (listener == null) return;
        if (eventsSuspended) {
            if (Control.isDebugEnabled()) {
                logger2.debug("fireDataChangedEvent(" + eventType + ", " + index + ") ignored on " + this);
            }
            return;
        }
        // EVENT_CHANGED selects a row and EVENT_RESET refreshes the footer. Every other event type
        // refreshes the header.
        if (eventType == EVENT_CHANGED) {
            listener.setSelectedRow(index);
        } else if (eventType == EVENT_RESET) {
            listener.onFooterUpdate();
        } else {
            listener.onRefreshHeader();
        }
    }

    // ---- row events of the data behind the model

    /** Rows were inserted at these positions. */
    public void onRowsInserted(int[] positions) {
        notifyChanged(EVENT_ADDED, positions.length);
    }

    public void onRowChanged(int position) {
        notifyItemChanged(position);
    }

    /** Rows were removed from these positions. */
    public void onRowsDeleted(int[] positions) {
        notifyChanged(EVENT_REMOVED, positions.length);
    }

    /** All rows were replaced. */
    public void onDataReset() {
        notifyChanged(EVENT_RESET, getSize());
    }

    public void selectRow(int row) {
        TableCallbacks listener = this.listener;
        if (listener == null) return;
        listener.scrollToRow(row);
    }

    // ---- under the names the portfolio tables use

    public TableCallbacks getAdapter() {
        return listener;
    }

    public TableCallbacks getCallbacks() {
        return listener;
    }

    /** The table view that shows the model, null while none is bound. */
    public TableCallbacks getHostTable() {
        return listener;
    }

    public app.logging.Logger log() {
        return getLogger();
    }

    public Context getContext() {
        return getContext4();
    }

    public void post(Runnable runnable) {
        postToMain(runnable);
    }

    public void postToUiThread(Runnable runnable) {
        postToMain(runnable);
    }

    /**
     * The whole table changed: the view shows the rows again (unlike refresh, nothing is
     * reloaded).
     */
    public void fireTableChanged() {
        notifyChanged(EVENT_RESET, getItems().size());
    }

    public void notifyDataSetChanged() {
        fireTableChanged();
    }

    public void notifyChange() {
        fireTableChanged();
    }

    public void fireRowChanged(int row) {
        notifyItemChanged(row);
    }

    public void fireRowUpdated(int row) {
        notifyItemChanged(row);
    }

    public void notifyRowChanged(int row) {
        notifyItemChanged(row);
    }

    public void fireRowsChanged(int[] rows) {
        applySelection(rows);
    }

    public void notifyRowsChanged(int[] rows) {
        applySelection(rows);
    }

    /** The rows were replaced: the view shows them again. */
    public void notifyRowsChanged() {
        fireTableChanged();
    }

    public int getRowCount() {
        return getSize();
    }

    public void removeRow(int row) {
        removeAt(row);
    }

    public void scrollTo(int row) {
        selectRow(row);
    }

    public void setScrollPosition(int row) {
        selectRow(row);
    }

    public void setListState(ListState state, String message) {
        setState(state, message);
    }

    /**
     * A snapshot of all rows is being built: until setRows puts it in, the events of the old
     * rows are dropped.
     */
    public void onSnapshotStart() {
        eventsSuspended = true;
    }

    /**
     * Puts the rows in place of the table's rows and shows them.
     */
    public void setRows(ItemList rows) {
        ItemList items = getItems();
        items.removeAllElements();
        items.addItems(rows);
        eventsSuspended = false;
        fireTableChanged();
    }

    /**
     * Expands the row with an animation and runs the action when it ends; the model itself draws
     * nothing, so it animates nothing and says so (false), leaving the expand to the caller.
     */
    public boolean animateExpand(boolean expand, int row, Runnable afterAnimation) {
        return false;
    }

    /**
     * The table is no longer used: it drops its listener and the tasks still posted.
     */
    public void destroy() {
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
