package android.support.v4.media.session;

/**
 * The shrinker's stand-in for a cast to a type that no longer exists: the value is only
 * evaluated, and the caller's code after it never completes normally.
 */
public final class a_2 {
    private a_2() {
    }

    public static void a(Object value) {
    }
}
