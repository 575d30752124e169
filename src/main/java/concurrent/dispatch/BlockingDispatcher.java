/*
 * A TaskQueue built with the constructor flag false, adding no behaviour.
 */
package concurrent.dispatch;

import internal.TaskQueue;

public final class BlockingDispatcher extends TaskQueue {

    public BlockingDispatcher() {
        super(false);
    }
}
