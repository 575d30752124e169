package coroutines;

import kotlinx.coroutines.DebugStringsKt;

/**
 * The short texts the coroutine library uses to name objects in debug output.
 */
public abstract class DebugStrings {

    /** The simple name of the object's class. */
    public static String className(Object o) {
        return DebugStringsKt.getClassSimpleName(o);
    }

    /** The object's identity hash code in hex. */
    public static String hexAddress(Object o) {
        return DebugStringsKt.getHexAddress(o);
    }
}
