package resources;

import atws.app.TwsApp;
import atws.shared.util.BaseUIUtil;

/**
 * The app's resources under the name its callers use; see StringResources.
 */
public final class AndroidResources extends StringResources {

    private AndroidResources() {
    }

    /**
     * The colour of a theme attribute (ColorIds are R.attr) in the app's theme; a colour resource
     * id is read as such.
     */
    public static int getColor(int attrOrColor) {
        return BaseUIUtil.getThemeColor(TwsApp.getInstance(), attrOrColor);
    }
}
