/*
 * Drives the expand and collapse animation of partitioned rows. It is an Android Animation whose
 * frames only record the interpolated time and ask the list adapter to rebind, while each bound
 * row asks getRowProgress how much of it to show. Rows are registered with addRow, which points
 * each row back at the animation, and finishAnimation releases them. Finish callbacks queued
 * during the run are posted as a model task when the animation ends, unless it was cancelled.
 */
package app.partition.portfolio;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import atws.shared.ui.AnimationEndListener;
import atws.shared.ui.component.TableRowCellContainerLayout;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

public class PartitionedRowsAnimation extends Animation implements RowAnimator {

    /**
     * Measured row height in pixels, possibly null; getRowHeight never lets it drop below the
     * default.
     */
    public static Integer cachedInterval;
    /**
     * A 30 dp row height converted to pixels, used as the minimum row height.
     */
    public static final int defaultInterval = BaseUIUtil.dipToPx(30);
    /**
     * Rows in registration order; that order decides which rows fill in first.
     */
    public final List rows = new ArrayList();
    public List finishCallbacks;
    public float interpolatedTime;
    public final OneWayScrollPaceableRecyclerView listView;
    public int frameCount;
    public final String name;
    /**
     * When set, stretches the duration from 500 to 3000 ms for every animation created afterwards.
     */
    public static boolean debugMode = false;

    /**
     * Cap on the number of rows to animate: how many rows fit in 1.4 list heights.
     */
    public final int maxHeight;
    public boolean cancelled;
    public boolean reversed;

    public PartitionedRowsAnimation(String name, OneWayScrollPaceableRecyclerView lv) {
        this.name = name;
        listView = lv;
        setDuration(debugMode ? 3000 : 500);
        setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Outer-class this is needed here because plain this refers to the listener.
                if (PartitionedRowsAnimation.this.cancelled) {
                    CommonUtils2.logWarning(" runFinishCallbacks is ignored on " + this);
                } else {
                    runFinishCallbacks();
                    // Detaches the animation from the list view once the callbacks are posted.
                    listView.setAnimation(null);
                }
                // The shared running flag is cleared whether or not the animation was cancelled.
                TableRowCellContainerLayout.animationRunning = false;
                if (Control.isDebugEnabled())
                    CommonUtils2.logWarning("CymeRexRowsAnimation.finished in " + frameCount + " frames");
            }
        });
        // Set as soon as the animation is built; only the end listener clears it.
        TableRowCellContainerLayout.animationRunning = true;
        int height = lv.getHeight();
        int rowHeight = getRowHeight();
        // Integer arithmetic from left to right. For example, a 1200 px list with 60 px rows gives
        // 1200/60 = 20, then 20*7 = 140, then 140/5 = 28 rows. A list not yet laid out has height
        // 0, which gives 0.
        maxHeight = height / rowHeight * 7 / 5;
    }

    public static int getRowHeight() {
        // The larger of the cached and default heights. For example, a cached 20 px against a
        // default of 45 px gives 45.
        return cachedInterval == null ? defaultInterval : Math.max(cachedInterval, defaultInterval);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Each frame only stores the time and makes every item rebind; rows read their progress
        // while being bound.
        this.interpolatedTime = interpolatedTime;
        if (Control.isDebugEnabled())
            CommonUtils2.logWarning("CymeRexRowsAnimation.applyTransformation() interpolatedTime=" + interpolatedTime);
        listView.getAdapter().notifyDataSetChanged();
        frameCount++;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        // Rows are resized through rebinding, so the transformation matrix is never touched.
        return false;
    }

    @Override
    public void cancel() {
        CommonUtils2.logWarning("cancel() animation on " + this);
        // The flag is set before super.cancel, so an end notification during cancellation skips
        // the finish callbacks.
        cancelled = true;
        super.cancel();
    }

    public void addFinishCallback(Runnable r) {
        // The callback list is created on first use and set back to null after the callbacks have
        // run.
        if (finishCallbacks == null) {
            finishCallbacks = new ArrayList();
        }
        finishCallbacks.add(r);
    }

    public void addRow(CymeRexRow row) {
        // The back-link is set first, so the row can find its animation when it is next bound.
        row.setAnimation(this);
        rows.add(row);
    }

    public CymeRexRow getFirstRow() {
        return rows.isEmpty() ? null : (CymeRexRow) rows.get(0);
    }

    public boolean hasRows() {
        return !rows.isEmpty();
    }

    /**
     * Share of the row that is shown at the current time; rows fill in one after another.
     */
    public float getRowProgress(CymeRexRow row) {
        // When reversed, time runs backward, so rows empty from the last to the first.
        float progress = reversed ? 1.0F - getInterpolatedTime() : getInterpolatedTime();

        int index = rows.indexOf(row);
        if (index != -1) {
            // p counts the rows filled so far. With 4 rows and progress 0.6, p = 2.4: rows 0 and 1
            // return 1.0, row 2 returns 0.4 and row 3 returns -0.6, a negative value for a row not
            // yet reached.
            float p = rows.size() * progress;
            return index + 1 <= p ? 1.0F : (p - index);
        } else {
            CommonUtils2.logError("row not found in animation: " + row);
            // A row not in the animation is treated as fully shown when collapsing and as hidden
            // when expanding.
            return reversed ? 1.0F : 0.0F;
        }
    }

    public boolean isReversed() {
        return reversed;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void scrollRows(int rows, int px) {
        // Delegates to the list view's setColumnOffset.
        listView.setColumnOffset(rows, px);
    }

    public void invalidateView() {
        // postInvalidate, so it can be called from outside the UI thread.
        listView.postInvalidate();
    }

    public float getInterpolatedTime() {
        return interpolatedTime;
    }

    public String getName() {
        return name;
    }

    public int getRowCount() {
        return rows.size();
    }

    public void runFinishCallbacks() {
        if (finishCallbacks != null) {
            // The callbacks run later, as a model task on the adapter, which must be a
            // BaseFixedColumnTableModelAdapter. Callbacks added before the task runs are included,
            // because the task reads the field when it runs; null entries are skipped.
            BaseFixedColumnTableModelAdapter adapter = (BaseFixedColumnTableModelAdapter) listView.getAdapter();

            adapter.postModelTask(new Runnable() {
                @Override
                public void run() {
                    for (Runnable r : (List<Runnable>) finishCallbacks) {
                        if (r != null)
                            r.run();
                    }
                    finishCallbacks = null;
                }
            });
        }
    }

    public void setForward() {
        reversed = false;
    }

    public void setReversed() {
        reversed = true;
    }

    @Override
    public void prepareExpand() {
        setForward();
    }

    @Override
    public void prepareCollapse() {
        setReversed();
    }

    @Override
    public boolean isAnimating() {
        // True only while rows are registered, the animation has not ended and it was not
        // cancelled.
        return hasRows() && !hasEnded() && !cancelled;
    }

    @Override
    public void runOnAnimationEnd(Runnable callback) {
        // The callback runs only if the animation ends without being cancelled.
        addFinishCallback(callback);
    }

    @Override
    public int getMaxRowsToAnimate() {
        // Equal to maxHeight, the row cap computed at construction.
        return getMaxHeight();
    }

    @Override
    public void addAnimatedRow(CymeRexRow row) {
        addRow(row);
    }

    @Override
    public int getAnimatedRowsCount() {
        return getRowCount();
    }

    /**
     * Rows that still point at this animation are released, so a later bind shows them at rest.
     */
    @Override
    public void finishAnimation() {
        for (Object row : rows) {
            CymeRexRow r = (CymeRexRow) row;
            // A row already taken over by another animation keeps its link.
            if (r.getAnimation() == this) {
                r.setAnimation(null);
            }
        }
        rows.clear();
    }

    @Override
    public void onRowsRemoved(int start, int count) {
        // Skipped when the list view has no adapter.
        if (listView.getAdapter() != null) {
            listView.getAdapter().notifyItemRangeRemoved(start, count);
        }
    }
}
