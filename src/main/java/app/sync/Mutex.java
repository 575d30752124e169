/*
 * Declares a coroutine mutex in compiled form, where lock takes an owner and a continuation and
 * returns Object as suspend functions do, plus a helper that substitutes a null owner before
 * unlocking.
 */
package app.sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface Mutex {
    boolean isLocked();
    Object lock(Object owner, Continuation<? super Unit> cont);
    void unlock(Object owner);

    abstract class MutexDefaults {
        // Default-argument bridge: bit 0 of mask means the owner argument was omitted.
        public static void unlock(Mutex mutex, Object owner, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            } else {
                if ((mask & 1) != 0) {
                    owner = (Object) null;
                }
                mutex.unlock(owner);
            }
        }
    }
}
