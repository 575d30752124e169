package platform;

import atws.app.TwsApp;

import resources.StringResources;

/**
 * The app's resources for code that has no context at hand; available once the application runs.
 */
public final class ResourceProvider {

    private ResourceProvider() {
    }

    public static boolean isAvailable() {
        return TwsApp.getInstance() != null;
    }

    public static int getDimensionPixelSize(int dimenResId) {
        return StringResources.getDimensionPixelSize(dimenResId);
    }
}
