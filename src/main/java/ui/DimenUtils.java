package ui;

import resources.StringResources;

/**
 * Dimension resources in pixels.
 */
public abstract class DimenUtils {

    /**
     * The dimension in whole pixels (Resources.getDimensionPixelSize).
     */
    public static int getPixelSize(int dimenId) {
        return StringResources.getDimensionPixelSize(dimenId);
    }

    /**
     * The dimension in exact pixels (Resources.getDimension).
     */
    public static float getDimension(int dimenId) {
        return atws.app.TwsApp.getInstance().getResources().getDimension(dimenId);
    }
}
