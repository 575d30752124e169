package app.dialogs;

import java.util.Comparator;
import java.util.concurrent.ConcurrentSkipListSet;

/**
        Collects DialogItems at runtime, ordered by priority (highest first).
        A shared instance is available through getInstance().
 */

public class DialogsQueue
{
    public ConcurrentSkipListSet queue;
    public final Comparator priorityComparator;

    /** Use an inner static class and a static field for delaying object creation */
    public static abstract class Holder
    {
        public static final DialogsQueue inst = new DialogsQueue();
        public static DialogsQueue get() { return Holder.inst; }
    }

    public static int comparePriority( DialogItem o1, DialogItem o2 )
    {
        // The arguments are swapped to give descending order, so priority 5 sorts ahead of
        // priority 2.
        return Integer.compare( o2.getPriority(), o1.getPriority() );
    }

    public DialogsQueue()
    {
        priorityComparator = ( o1, o2 ) -> comparePriority( (DialogItem) o1, (DialogItem) o2 );
        // Because this is a set ordered only by priority, items with equal priority count as
        // duplicates and only the first is kept.
        queue = new ConcurrentSkipListSet( priorityComparator );
    }

    public static DialogsQueue getInstance()
    {
        return DialogsQueue.Holder.get();
    }

    /**
     * @return Is true if queue modified successfully
     */
    public boolean enqueue( DialogItem item )
    {
        // Returns false when an item with the same priority is already held.
        return queue.add( item );
    }

    public DialogItem poll()
    {
        // Removes and returns the highest-priority item, or null when the set is empty.
        return (DialogItem) queue.pollFirst();
    }

    public static String dialogAddedAction = "DialogsQueue.DIALOG_ADDED_ACTION";
}
