package app.ui;

import resources.StringResources;

/**
 * The resource access of StringResources, with pixel sizes by that name.
 */
public class ResourceHelper extends StringResources {

    /**
     * The dimension in whole pixels (Resources.getDimensionPixelSize).
     */
    public static int getPixelSize(int dimenId) {
        return getDimensionPixelSize(dimenId);
    }
}
