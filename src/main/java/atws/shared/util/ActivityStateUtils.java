/*
 * An activity counts as ready only if it is a ContentState whose isEmpty2 returns true; any other
 * activity, null included, gives false.
 */
package atws.shared.util;

import android.app.Activity;

import atws.shared.ui.component.ContentState;

public abstract class ActivityStateUtils {

    public static boolean isActivityReady(Activity activity) {
        if (activity instanceof ContentState) {
            return ((ContentState) activity).isEmpty2();
        }
        return false;
    }
}
