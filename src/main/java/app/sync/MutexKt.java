/*
 * Factory functions for mutexes, including a default-argument variant, plus two shared marker
 * symbols exposed as constants.
 */
package app.sync;

import kotlinx.coroutines.internal.Symbol;

public abstract class MutexKt {
    public static final Mutex createMutex(boolean locked) {
        return new SimpleMutex(locked);
    }

    // Default-argument bridge: bit 0 of mask means the locked argument was omitted.
    public static Mutex createMutexWithDefault(boolean locked, int mask, Object marker) {
        // With mask 1, even locked true yields an unlocked mutex, because the omitted argument
        // defaults to false.
        locked = (mask & 1) != 0 ? false : locked;
        return createMutex(locked);
    }

    public static final Symbol getNoOwnerMarker() {
        return noOwnerMarker;
    }

    public static final Symbol noOwnerMarker = new Symbol("NO_OWNER");
    public static final Symbol alreadyLockedMarker = new Symbol("ALREADY_LOCKED_BY_OWNER");
}
