package app.sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * The mutex that createMutex hands out: the coroutine library's mutex behind this package's
 * interface. lock suspends (returns the suspension marker) while another owner holds the lock.
 */
public final class SimpleMutex implements Mutex {

    private final kotlinx.coroutines.sync.Mutex delegate;

    public SimpleMutex(boolean locked) {
        delegate = kotlinx.coroutines.sync.MutexKt.Mutex(locked);
    }

    @Override
    public boolean isLocked() {
        return delegate.isLocked();
    }

    @Override
    public Object lock(Object owner, Continuation<? super Unit> cont) {
        return delegate.lock(owner, cont);
    }

    /**
     * Throws IllegalStateException when the mutex is not locked, or is locked by another owner.
     */
    @Override
    public void unlock(Object owner) {
        delegate.unlock(owner);
    }

    @Override
    public String toString() {
        return "Mutex[isLocked=" + isLocked() + "]";
    }
}
