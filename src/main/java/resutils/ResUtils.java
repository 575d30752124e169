package resutils;

import resources.StringResources;

/**
 * Resource access for the UI classes under the name they use; the lookups are those of
 * StringResources.
 */
public class ResUtils {

    protected ResUtils() {
    }

    /** The dimension in pixels, with its fraction. */
    public static float getDimension(int id) {
        return StringResources.dimension(id);
    }

    public static int getDimensionPixelSize(int id) {
        return StringResources.getDimensionPixelSize(id);
    }

    public static String getString(int id, Object... args) {
        return StringResources.getString(id, args);
    }
}
