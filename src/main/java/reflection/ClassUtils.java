package reflection;

/**
 * Class comparisons of the navigation.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /** True when both name the same class; a null class matches nothing. */
    public static boolean isSameClass(Class first, Class second) {
        return first != null && first.equals(second);
    }
}
