/*
 * Keeps a BaseTableAdapter's refresh pace at 400 ms while the list is idle and 5000 ms while it
 * scrolls, and passes it the visible row range on each scroll. The list installs its own scroll
 * listener once in the constructor. Callers' listeners set through setOnScrollListener go into
 * userScrollListener, so the internal listener always runs first and forwards every callback.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/* List view which switches the adapter pace depending on the scroll state */
public class PaceableListView extends ListView {
    public BaseTableAdapter paceAdapter;
    /**
     * Setting this to 0 before setAdapter turns pacing off: no pace adapter is kept, and scroll
     * state changes set no pace.
     */
    public long idlePaceMs = 400L;
    public long scrollPaceMs = 5000L;
    public OnScrollListener userScrollListener;
    public final OnScrollListener internalScrollListener = new OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            BaseTableAdapter adapter = paceAdapter;
            if (adapter != null) {
                adapter.setViewport(firstVisibleItem, visibleItemCount);
            }
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // setting appropriate pace mode
            long newPace = scrollState == SCROLL_STATE_IDLE ? idlePaceMs : scrollPaceMs;
            BaseTableAdapter adapter = paceAdapter;
            if (adapter != null && idlePaceMs > 0) {
                adapter.setPacePeriod(newPace);
            }
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    };

    public PaceableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrolling();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseTableAdapter && idlePaceMs > 0) {
            paceAdapter = (BaseTableAdapter) adapter;
            paceAdapter.setPacePeriod(idlePaceMs);
            paceAdapter.setListView(this);
        } else {
            paceAdapter = null;
        }
    }

    /**
     * Set up all the scroll listeners and caching.
     */
    public final void initScrolling() {
        // Calls super because this class's setOnScrollListener only stores the caller's listener.
        super.setOnScrollListener(internalScrollListener);

        setAnimationCacheEnabled(false);
        setScrollingCacheEnabled(false);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // The listener is not installed on the ListView itself. internalScrollListener forwards to
        // it after updating the adapter, and null stops the forwarding.
        userScrollListener = listener;
    }
}
