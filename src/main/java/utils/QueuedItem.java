/*
 * Base for work run one item at a time by ItemsQueue: start and finish run doStart and doFinish
 * only when addIfAbsent newly sets their flag, and finish then removes the item from its queue.
 */
package utils;

import app.logging.FlagSet;

public abstract class QueuedItem extends FlagSet {
    public ItemsQueue queue;

    static final long START_STATE = 0x01;
    static final long DONE_STATE = 0x02;

    public void setQueue(ItemsQueue queue) {
        this.queue = queue;
    }

    public abstract void doStart();

    public void start() {
        if (addIfAbsent(START_STATE)) {
            doStart();
        }
    }

    public abstract void doFinish();

    public void finish() {
        if (addIfAbsent(DONE_STATE)) {
            doFinish();
            if (queue != null) {
                queue.remove(this);
            }
        }
    }
}
