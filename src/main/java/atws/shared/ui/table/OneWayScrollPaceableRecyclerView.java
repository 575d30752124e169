/*
 * Extends RecyclerView so that a fixed column table scrolls in one direction per gesture, and its
 * row adapter refreshes at one pace while idle and another while scrolling. handleTouch locks each
 * gesture to vertical or horizontal scrolling on the attached FixedColumnTableLayoutManager. The
 * scroll listener switches the BaseFixedColumnTableRowAdapter between idlePace and scrollPace. The
 * view also listens for "atws.INSET_CHANGE" local broadcasts and, when the screen width has
 * changed, reapplies the adapter and restores the first visible row.
 */
package atws.shared.ui.table;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nav.AppFacade;

import atws.shared.ui.component.UiStatOverlay;
import atws.shared.util.ScreenMetrics;

import control.AppType;

import kotlin.Unit;

import utils.TwsLocalBroadcastReceiver;

/**
 * Recycler view which switches the adapter pace while scrolling and decides the scroll direction of each touch.
 */
public class OneWayScrollPaceableRecyclerView extends RecyclerView {

    /**
     * Touch state: started on ACTION_DOWN, finished once the scroll direction is decided
     */
    private static final int TOUCH_FINISHED = 0;
    private static final int TOUCH_STARTED = 1;

    // Pace scrolling is allowed only together with this flag; off by default for Impact
    public boolean verticalScrollAllowed = !AppType.impact();

    /**
     * Returns to TOUCH_STARTED on each ACTION_DOWN; handleTouch moves it to TOUCH_FINISHED once
     * the gesture's direction is chosen, so the direction stays fixed for the rest of that
     * gesture.
     */
    public int touchState = TOUCH_STARTED;
    /**
     * The last state reported to scrollListener; on move, up and cancel, handleTouch restores the
     * idle pace only while no scroll is in progress.
     */
    public int scrollState;

    /**
     * The pace passed to the adapter while idle. A value of 0, set through setPaceable(false),
     * turns off every pace change and stops setAdapter from keeping a pace adapter.
     */
    public long idlePace = BaseFixedColumnTableRowAdapter.paceDelayMs;
    public long scrollPace = BaseFixedColumnTableRowAdapter.maxPace;

    public FixedColumnTableLayoutManager.ScrollListener hScrollListener;

    public FixedColumnTableLayoutManager columnLayoutManager;
    /**
     * setAdapter sets this only for a BaseFixedColumnTableRowAdapter with a positive idle pace and
     * leaves it null otherwise, so every pace and listener call checks it first.
     */
    public BaseFixedColumnTableRowAdapter paceAdapter;
    public BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener;
    public BaseFixedColumnTableRowAdapter.RowLongClickListener rowLongClickListener;

    /*
    * Listens to inset changes and re-applies the adapter when the inset differs from the last known one.
    * */
    public TwsLocalBroadcastReceiver insetReceiver;
    /**
     * Initialised to the screen width at construction, so a broadcast that arrives without a width
     * change does nothing.
     */
    public Integer lastInset;
    public LocalBroadcastManager localBroadcastManager;

    /**
     * Switches the adapter pace depending on the scroll state.
     */
    public final OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            scrollState = newState;

            boolean idle = newState == SCROLL_STATE_IDLE;
            // hint paiting when scrolling and return back to default if stopped scrolling
            long newPace = idle ? idlePace : scrollPace;
            setPaceInAdapter(newPace);
            // All rows are rebound only when scrolling stops, after the idle pace has been set,
            // not on every scroll state change.
            if (idle) {
                final BaseFixedColumnTableRowAdapter paceableAdapter = paceAdapter;
                if (paceableAdapter != null) {
                    paceableAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    };

    /**
     * This is the overlay count debugger
     */
    public final UiStatOverlay statOverlay = UiStatOverlay.enabled ? new DebugOverlayPaint(Color.CYAN) : null;
    public final boolean statsEnabled = statOverlay != null;

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (statsEnabled) statOverlay.drawStatsAt(canvas, this, false);
    }

    @Override
    public void draw(Canvas canvas) {
        if (statsEnabled) statOverlay.dispatchStat.start();
        super.draw(canvas);
        if (statsEnabled) statOverlay.dispatchStat.stop();
    }

    /**
     * Bigger the value, faster the scroll
     */
    private static final double FLING_FACTOR = .82D;

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Both velocities are scaled down before the int cast, e.g. 1000 px/s becomes 820 px/s, so
        // flings are slower than in a plain RecyclerView.
        return super.fling((int) (velocityX * FLING_FACTOR), (int) (velocityY * FLING_FACTOR));
    }

    private void initView() {
        super.addOnScrollListener(scrollListener);
        lastInset = ScreenMetrics.getWidth(getContext());
        // This runs from the constructor, usually before the view is attached, in which case
        // registration happens later in onAttachedToWindow.
        registerInsetReceiver();
    }

    /**
     * Turns the switching between the idle and the scroll pace on (with the adapter's default
     * paces) or off.
     */
    public void setPaceable(boolean paceable) {
        // Only the idle pace changes. A value of 0 disables pace switching in setPaceInAdapter and
        // setAdapter, so call this before setAdapter if it should affect which adapter is paced.
        idlePace = paceable ? BaseFixedColumnTableRowAdapter.paceDelayMs : 0;
    }

    private void setPaceInAdapter(long pace) {
        BaseFixedColumnTableRowAdapter pa = paceAdapter;
        if (pa != null && idlePace > 0) {
            pa.setPacePeriod(pace);
        }
    }

    public void setVerticalScrollAllowed(boolean allow) {
        verticalScrollAllowed = allow;
        if (columnLayoutManager != null) {
            columnLayoutManager.setPaceScrolling(allow);
        }
    }

    public FixedColumnTableLayoutManager.ScrollListener getHScrollListener() { return hScrollListener; }

    /**
     * Shared by onInterceptTouchEvent and onTouchEvent, and returns the same event unchanged. Only
     * pointer 0 is read, and its down position is kept in downX and downY for the direction test.
     */
    public final MotionEvent handleTouch(MotionEvent ev) {
        MotionEvent.PointerCoords current = new MotionEvent.PointerCoords();
        ev.getPointerCoords(0, current);

        switch (ev.getAction()) {
            case (MotionEvent.ACTION_DOWN) :
                // A new gesture turns off pace scrolling and vertical scrolling and clears the
                // scroll remainder until the direction is known. It also switches the adapter to
                // the scroll pace at once.
                touchState = TOUCH_STARTED;
                if (columnLayoutManager != null) {
                    columnLayoutManager.setPaceScrolling(false);
                    columnLayoutManager.setVerticalScrollEnabled(false);
                    columnLayoutManager.resetScrollRemainder();
                }
                downX = current.x;
                downY = current.y;
                setPaceInAdapter(scrollPace);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Keeps the scroll pace while a fling continues after the finger lifts;
                // scrollListener restores the idle pace when that scroll ends.
                if (scrollState == SCROLL_STATE_IDLE) {
                    setPaceInAdapter(idlePace);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STARTED) {
                    // The direction is chosen once the finger moves more than ScreenMetrics.dp5 on
                    // either axis, and ties go to vertical. For example, dx 12 and dy 12 gives a
                    // vertical scroll, while dx 12 and dy 4 gives a horizontal one.
                    if (Math.abs(downX - current.x) > ScreenMetrics.dp5 ||
                            Math.abs(downY - current.y) > ScreenMetrics.dp5) {
                        boolean isVertical = Math.abs(downY - current.y) >= Math.abs(downX - current.x);
                        if (columnLayoutManager != null) {
                            // Pace scrolling is enabled only for horizontal gestures and only when
                            // verticalScrollAllowed is set; vertical scrolling is enabled only for
                            // vertical gestures.
                            columnLayoutManager.setPaceScrolling(verticalScrollAllowed && !isVertical);
                            columnLayoutManager.setVerticalScrollEnabled(isVertical);
                        }
                        touchState = TOUCH_FINISHED;//release and let typical scroll behaviour
                    }
                }
                if (scrollState == SCROLL_STATE_IDLE) {
                    setPaceInAdapter(idlePace);
                }
                break;
            default:
        }

        return ev;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver's registration follows attachment, so it is dropped while the view is
        // detached.
        if (insetReceiver != null) {
            registerReceiver(insetReceiver);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetReceiver != null) {
            unregisterReceiver(insetReceiver);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ev = handleTouch(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (statsEnabled) statOverlay.layoutStat.start();
        BaseFixedColumnTableRowAdapter pa = paceAdapter;
        // A pending sort change reported by the adapter moves the table back to row 0 before the
        // children are laid out.
        if (pa != null && pa.consumeSortChange()) {
            applyLayoutInset(0);
        }
        super.onLayout(changed, l, t, r, b);
        if (statsEnabled) statOverlay.layoutStat.stop();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (statsEnabled) statOverlay.measureStat.start();
        super.onMeasure(widthSpec, heightSpec);
        if (statsEnabled) statOverlay.measureStat.stop();
    }

    /**
     * Position of pointer 0 at the last ACTION_DOWN, compared against each move until the
     * direction is decided.
     */
    public float downX;
    public float downY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event = handleTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void invalidate() {
        if (statsEnabled) statOverlay.invalidateStat.start();
        super.invalidate();
        if (statsEnabled) statOverlay.invalidateStat.stop();
    }

    /**
     * Passes the idle pace and the row listeners to a pace adapter
     */
    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // A non-pace adapter, or any adapter while idlePace is 0, clears paceAdapter so the pace
        // and row listener setters stop forwarding to it. Listeners stored before the adapter was
        // set are handed over here.
        if (adapter instanceof BaseFixedColumnTableRowAdapter && idlePace > 0) {
            paceAdapter = (BaseFixedColumnTableRowAdapter) adapter;
            paceAdapter.setPacePeriod(idlePace);
            if (rowClickListener != null) {
                paceAdapter.setRowClickListener(rowClickListener);
            }
            if (rowLongClickListener != null) {
                paceAdapter.setRowLongClickListener(rowLongClickListener);
            }
        } else {
            paceAdapter = null;
        }
    }

    public void setHScrollListener(FixedColumnTableLayoutManager.ScrollListener hScrollListener) {
        this.hScrollListener = hScrollListener;
    }

    /**
     * Here RecyclerView scroll is controlled partially by layoutManager
     */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof FixedColumnTableLayoutManager) {
            columnLayoutManager = (FixedColumnTableLayoutManager) layout;
            // Pace scrolling on the layout manager starts from the current flag, and handleTouch
            // overrides it for each gesture.
            columnLayoutManager.setPaceScrolling(verticalScrollAllowed);
        }
    }

    public void setOnRowClickListener(BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener) {
        this.rowClickListener = rowClickListener;
        if (paceAdapter != null) {
            paceAdapter.setRowClickListener(rowClickListener);
        }
    }

    public void setOnRowLongClickListener(BaseFixedColumnTableRowAdapter.RowLongClickListener rowLongClickListener) {
        this.rowLongClickListener = rowLongClickListener;
        if (paceAdapter != null) {
            paceAdapter.setRowLongClickListener(rowLongClickListener);
        }
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        // Make sure the vertical scroll is enabled here.
        if (columnLayoutManager != null) {
            // A horizontal gesture may have left vertical scrolling off, so programmatic scrolls
            // turn it back on and restore pace scrolling from the flag.
            columnLayoutManager.setVerticalScrollEnabled(true);
            columnLayoutManager.setPaceScrolling(verticalScrollAllowed);
        }
        super.smoothScrollBy(dx, dy);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Make sure the vertical scroll is enabled here.
        if (columnLayoutManager != null) {
            columnLayoutManager.setVerticalScrollEnabled(true);
        }
        super.smoothScrollToPosition(position);
    }

    public void setColumnOffset(int column, int offset) {
        // Requires columnLayoutManager to have been set, because it is dereferenced directly.
        columnLayoutManager.adjustForItemsChanged(column, offset);
    }

    public final Unit onInsetChange(Context context, Intent intent) {
        // The screen width serves as the inset, and only a change from lastInset triggers work,
        // e.g. a rotation from 1080 to 2340 px.
        int inset = ScreenMetrics.getWidth(getContext());
        if (lastInset == null || lastInset != inset) {
            // The first visible row is read before setAdapter resets the views, then restored
            // through applyLayoutInset. Setting the same adapter again also reapplies its pace and
            // row listeners.
            int lastItem = columnLayoutManager.getFirstVisibleRow();
            setAdapter(getAdapter());
            applyLayoutInset(lastItem);
            lastInset = inset;
        }
        return Unit.INSTANCE;
    }

    /**
     * Moves a fixed column layout manager to the given first visible row
     * @param columnIndex is the first visible row to restore
     */
    public void applyLayoutInset(int columnIndex) {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof FixedColumnTableLayoutManager) {
            final FixedColumnTableLayoutManager flm = ((FixedColumnTableLayoutManager) lm);
            flm.setFirstVisibleRow(columnIndex);
        }
    }

    public final void registerInsetReceiver() {
        // The receiver is created only once. It is registered now if the view is already attached,
        // and otherwise in onAttachedToWindow.
        if (insetReceiver == null) {
            final Context ctx = AppFacade.get().getContext().getApplicationContext();
            localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            insetReceiver = new TwsLocalBroadcastReceiver(this::onInsetChange);
            if (isAttachedToWindow()) {
                registerReceiver(insetReceiver);
            }
        }
    }

    public final void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter insetChangeFilter = new IntentFilter("atws.INSET_CHANGE");
        localBroadcastManager.registerReceiver(receiver, insetChangeFilter);
    }

    public final void unregisterReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    public class DebugOverlayPaint extends UiStatOverlay {
        public DebugOverlayPaint(int color) {
            super(color);
        }

        @Override
        public String getDebugText() {
            // Appends the adapter's static sortGeneration to the overlay text after an "inf:"
            // marker.
            return super.getDebugText() + " inf:" + BaseFixedColumnTableRowAdapter.sortGeneration;
        }

    }
}
