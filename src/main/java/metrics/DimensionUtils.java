package metrics;

import resources.StringResources;

/**
 * Dimension resources of the app, in pixels.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static float getDimension(int dimenResId) {
        return StringResources.getDimension(dimenResId);
    }
}
