package internal;

import kotlinx.coroutines.internal.LockFreeTaskQueue;

/**
 * A lock-free queue of tasks (the coroutine library's LockFreeTaskQueue); singleConsumer tells
 * whether only one thread takes from it.
 */
public class TaskQueue<E> extends LockFreeTaskQueue<E> {

    public TaskQueue(boolean singleConsumer) {
        super(singleConsumer);
    }
}
