/*
 * Runs QueuedItem work one item at a time in insertion order. add appends an item, logging and
 * skipping one that indexOf already finds, then calls processNext, which starts the head item when
 * it reports isEmpty(). When an item finishes, QueuedItem.finish calls remove, which drops it and
 * calls processNext to start the new head. All access to items goes through itemsSync.
 */
package utils;

public class ItemsQueue {
    public final PipeVector items = new PipeVector();
    public final Object itemsSync = new Object();

    public void add(QueuedItem item) {
        synchronized (itemsSync) {
            final int foundItem = items.indexOf(item);
            if (foundItem != -1) {
                CommonUtils2.logError("Attempt to add duplicate to StatefullItemsQueue !:" + item);
            } else {
                item.setQueue(this);
                items.add(item);
            }
        }
        processNext();
    }

    public void processNext() {
        QueuedItem item = null;
        synchronized (itemsSync) {
            int size = items.size();
            QueuedItem first = null;
            if (size > 0) {
                first = (QueuedItem) items.get(0);
            }

            if (first != null && first.isEmpty()) {
                item = first;
            }
        }

        // started outside the synchronized block
        if (item != null) {
            item.start();
        }
    }

    public void clear() {
        synchronized (itemsSync) {
            items.removeAllElements();
            CommonUtils2.logDebug("StatefullItemsQueue cleared!");
        }
    }

    public void remove(QueuedItem item) {
        synchronized (itemsSync) {
            final int idx = items.indexOf(item);
            // Items are expected to finish in order, so a finished item that is not the head is
            // logged but still removed.
            if (idx != 0)
                CommonUtils2.logError("Done StatefullItemsQueue item index!==0. index=" + idx + " " + item);
            items.remove(item);
        }
        processNext();
    }
}
