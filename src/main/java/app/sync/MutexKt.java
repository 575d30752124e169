package app.sync;

import p7.Marker;

public abstract class MutexKt {
    public static final Mutex createMutex(boolean locked) {
        return new SimpleMutex(locked);
    }

    // Default-argument bridge: bit 0 of mask means the locked argument was omitted.
    public static Mutex createMutexWithDefault(boolean locked, int mask, Object marker) {
        // The marker is ignored. An omitted argument defaults to false, so the mutex starts
        // unlocked.
        locked = (mask & 1) != 0 ? false : locked;
        return createMutex(locked);
    }

    public static final Marker getNoOwnerMarker() {
        return noOwnerMarker;
    }

    public static final Marker noOwnerMarker = new Marker("NO_OWNER");
    public static final Marker alreadyLockedMarker = new Marker("ALREADY_LOCKED_BY_OWNER");
}
