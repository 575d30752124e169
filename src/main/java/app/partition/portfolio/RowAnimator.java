package app.partition.portfolio;

/**
 * The animation that a click on a section or subsection of the partitioned portfolio starts: the
 * logic adds the rows that move, says whether they expand or collapse, and queues the work to run
 * once the rows have moved.
 */
public interface RowAnimator {

    void prepareExpand();

    void prepareCollapse();

    /**
     * True while rows are queued or moving.
     */
    boolean isAnimating();

    void runOnAnimationEnd(Runnable callback);

    /**
     * How many rows may move; rows beyond that are inserted or removed without animation.
     */
    int getMaxRowsToAnimate();

    void addAnimatedRow(CymeRexRow row);

    int getAnimatedRowsCount();

    /**
     * Called by the logic's end-of-animation work once the table holds its final rows.
     */
    void finishAnimation();

    /**
     * A block of rows left the table without animation.
     */
    void onRowsRemoved(int start, int count);
}
