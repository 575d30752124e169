package utils;

import android.app.Activity;

import atws.shared.util.BaseUIUtil;

public abstract class UiUtils {
    /**
     * Hides the soft keyboard of the activity; nothing for a null activity.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            BaseUIUtil.hideKeyboard(activity);
        }
    }
}
