/*
 * Wires an FYI notification list view to its table adapter and drives paging and selection. The
 * constructor asks the subclass for an adapter and attaches it to the host's scroll list view with
 * click, scroll and touch listeners. It also registers a data-ready callback that scrolls to the
 * expanded row. Row clicks and resume events go to the host's model holder as origins, while the
 * load-more row and a pull past the bottom both call openPendingNotification, which fetches more
 * through the shared FYI counter. Static helpers read and write the FYI log id carried in activity
 * intents.
 */
package atws.shared.fyi;

import app.logging.StringUtils;

import app.nav.AppFacade;

import app.resources.StringIds;

import fyi.TradePageCounterAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import atws.shared.app.BaseClient;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ObjectCallback;

import control.Control;

import feature.fyi.lib.model.FYINotification;

import utils.CommonUtils2;

public abstract class BaseFyiListLogic {
    public final FyiView host;
    public final BaseFyiTableModelAdapter adapter;
    /**
     * One object serves as both the scroll and the touch listener, so both kinds of event drive a
     * single state machine.
     */
    public final ScrollListener scrollListener = new ScrollListener();
    /**
     * Tapping the load-more row requests more items; any other row is marked as clicked in the
     * list view and passed to the model holder by its data id.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            FyiTableRow row = (FyiTableRow) getAdapter().getRows().get(position);
            if (row.isLoadMoreRow()) {
                openPendingNotification();
            } else {
                host.getScrollListView().setClickedRow(position);
                host.getModelHolder().handleOrigin(BaseFyiTableModelAdapter.Origin.ROW_CLICK, row.getData().getId());
            }
        }
    };

    public BaseFyiListLogic(FyiView fyiListView) {
        host = fyiListView;
        FyiListTableModel model = fyiListView.getModelHolder().getTableModel();
        // createAdapter is called from the constructor, before subclass fields are initialized, so
        // implementations must not rely on their own instance state.
        adapter = createAdapter(fyiListView.getActivity7(), model);
        // The adapter runs this after it restores a saved selection, so the list scrolls to keep
        // the expanded row in view.
        adapter.setDataReadyCallback(new Runnable() {
            @Override
            public void run() {
                scrollToExpandedRow();
            }
        });
        ScrollControlListView listView = fyiListView.getScrollListView();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setOnTouchListener(scrollListener);
        BaseUIUtil.setupEmptyView(fyiListView.getContainer(), listView, adapter);
    }

    public BaseFyiTableModelAdapter getAdapter() {
        return adapter;
    }

    public abstract BaseFyiTableModelAdapter createAdapter(Activity context, FyiListTableModel model);

    /**
     * Stages of the bottom-of-list gesture: normal, last item visible, at rest at the bottom, and
     * dragging again while at the bottom.
     */
    public enum ListState {
        NORMAL, LAST_IS_VISIBLE, BOTTOM, BOTTOM_SCROLL
    }

    /**
     * Asks again for the notification whose log id the host holds, so it can be expanded on return
     * to the screen; nothing happens when the id is empty.
     */
    public void onResume() {
        String logId = host.getLogId();
        if (StringUtils.isNotEmpty(logId)) {
            host.getModelHolder().handleOrigin(BaseFyiTableModelAdapter.Origin.ON_RESUME_NOTIFICATION, logId);
        }
    }

    /**
     * Detects a deliberate pull past the end of the list: the list must settle at the bottom and
     * then be dragged again before a finger lift or an idle state loads more. Example: scroll to
     * the end and stop, giving LAST_IS_VISIBLE and then BOTTOM; drag again, giving BOTTOM_SCROLL;
     * lift the finger, giving NORMAL plus openPendingNotification.
     */
    public class ScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener {
        public ListState mCurrentState = ListState.NORMAL;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True when the last item is on screen, for example first item 10 plus 5 visible
            // equals 15 total.
            boolean allVisible = (firstVisibleItem + visibleItemCount) == totalItemCount;
            switch (mCurrentState) {
                case NORMAL:
                    if (allVisible) {
                        mCurrentState = ListState.LAST_IS_VISIBLE;
                    }
                    break;
                case LAST_IS_VISIBLE:
                    if (!allVisible) {
                        mCurrentState = ListState.NORMAL;
                    }
                    break;
                // Any onScroll callback in BOTTOM or BOTTOM_SCROLL recomputes the state from
                // current visibility, dropping back to LAST_IS_VISIBLE or NORMAL.
                case BOTTOM:
                    mCurrentState = (allVisible) ? ListState.LAST_IS_VISIBLE : ListState.NORMAL;
                    break;
                case BOTTOM_SCROLL:
                    mCurrentState = (allVisible) ? ListState.LAST_IS_VISIBLE : ListState.NORMAL;
                    break;
                default:
                    CommonUtils2.logError("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (mCurrentState) {
                case NORMAL:
                    break;
                case LAST_IS_VISIBLE:
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        mCurrentState = ListState.BOTTOM;
                    }
                    break;
                case BOTTOM:
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            mCurrentState = ListState.BOTTOM_SCROLL;
                            break;
                        // A fling from the bottom does not count as a pull and returns to
                        // LAST_IS_VISIBLE.
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            mCurrentState = ListState.LAST_IS_VISIBLE;
                            break;
                    }
                    break;
                case BOTTOM_SCROLL:
                    switch (scrollState) {
                        // Scrolling stopped after a drag at the bottom, so the state resets and
                        // more items are loaded.
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            mCurrentState = ListState.NORMAL;
                            openPendingNotification();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            mCurrentState = ListState.LAST_IS_VISIBLE;
                            break;
                    }
                    break;
                default:
                    CommonUtils2.logError("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Only a finger lift changes state, and the method returns false so the list still
                // handles every touch event itself.
                case MotionEvent.ACTION_UP:
                    switch (mCurrentState) {
                        case NORMAL:
                            break;
                        case LAST_IS_VISIBLE:
                            // Lifting the finger while the last item is visible counts as reaching
                            // the bottom, even when no idle scroll state arrives.
                            mCurrentState = ListState.BOTTOM;
                            break;
                        case BOTTOM_SCROLL:
                            mCurrentState = ListState.NORMAL;
                            openPendingNotification();
                            break;
                        case BOTTOM:
                            break;
                        default:
                            CommonUtils2.logError("Unknown state in ListScrollListenerMoreLoader.");
                            break;
                    }
            }
            return false;
        }
    }

    /**
     * Loads more only when a counter exists and reports more to load; meanwhile the table model
     * shows a loading status text.
     */
    public final void openPendingNotification() {
        TradePageCounterAdapter fyiCounter = BaseClient.getInstance().getFyiCounterInstance();
        if (fyiCounter != null && fyiCounter.canLoadMore()) {
            FyiListTableModel model = host.getModelHolder().getTableModel();
            model.setStatusText(StringIds.fyiLoadingMore);
            fyiCounter.loadMore();
        }
    }

    /**
     * Scrolls only when the adapter's expanded row is still in the row list; a row that is not
     * found, at index -1, is only logged.
     */
    public final void scrollToExpandedRow() {
        FyiTableRow expandedRow = (FyiTableRow) adapter.getExpandedRow();
        if (expandedRow != null) {
            int pos = adapter.getRows().indexOf(expandedRow);
            CommonUtils2.logDebug(String.format("FyiListLogic scrolling to row# %s, %s", pos, expandedRow.getData()));
            if (pos >= 0) {
                host.getScrollListView().scrollToRow(pos);
            }
        }
    }

    /**
     * When the app state asks to defer, the callback waits on the host until connected; otherwise
     * it runs at once with the host activity.
     */
    public void runWhenConnected(ObjectCallback cb) {
        if (AppFacade.getAppState().shouldDefer()) {
            host.runWhenConnected(cb);
        } else {
            cb.onResult(host.getActivity7());
        }
    }

    /**
     * Subscribes the FYI counter to the notification of the adapter's selected row. The adapter's
     * row expander owner calls this from onPair. Without a selected row it only logs an error.
     */
    public void subscribeToExpandedRow() {
        FyiTableRow expandedRow = (FyiTableRow) adapter.getSelectedRow2();
        if (expandedRow != null) {
            FYINotification fyiNotification = expandedRow.getData().getNotification();
            TradePageCounterAdapter fyiCounter = BaseClient.getInstance().getFyiCounterInstance();
            if (fyiCounter != null) {
                fyiCounter.subscribe(fyiNotification);
            }
        } else {
            CommonUtils2.logError("FyiListLogic: failed to subscribe for FYI since no expander row in table adapter.");
        }
    }

    public FyiModelHolder getModel() {
        return host.getModelHolder();
    }

    /**
     * Copies the log id from the activity's intent into the new intent, falling back to the
     * connection kind; an empty result leaves the intent without the extra.
     */
    public static void putLogId(Activity activity, Intent intent) {
        String logId = BaseFyiListLogic.getLogId(activity);
        if (StringUtils.isEmpty(logId)) {
            logId = Control.getInstance().getConnectionKind();
        }
        if (StringUtils.isNotEmpty(logId)) {
            intent.putExtra("atws.fyi.log_id", logId);
        }
    }

    /**
     * Unlike putLogId, an empty but non-null fallback id still produces an intent; only a null id
     * returns null, so callers must check the result.
     */
    public static Intent createFyiIntent(Activity activity) {
        Intent fyiIntent = null;
        String fyiLogId = BaseFyiListLogic.getLogId(activity);
        if (StringUtils.isEmpty(fyiLogId)) {
            fyiLogId = Control.getInstance().getConnectionKind();
        }
        if (fyiLogId != null) {
            CommonUtils2.logWithFlag("FyiListLogic: opening FyiActivity to display FYI with ID=" + fyiLogId, true);
            fyiIntent = new Intent(activity, AppFacade.getActivityClasses().getFyiActivity());
            fyiIntent.putExtra("atws.fyi.log_id", fyiLogId);
        }
        return fyiIntent;
    }

    /**
     * Reads the log id extra from the activity's launch intent, returning null when there is no
     * intent, no extras or no such key.
     */
    public static String getLogId(Activity activity) {
        Intent intent = activity.getIntent();
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            extras = null;
        }
        return extras != null ? extras.getString("atws.fyi.log_id") : null;
    }

    /**
     * False for a null bundle or when the flag is missing.
     */
    public static boolean isFromSystemNotify(Bundle bundle) {
        return bundle != null && bundle.getBoolean("atws.fyi.from.system_notify", false);
    }

}
