/*
 * Opens the option exercise screen and decides whether its button shows.
 */
package atws.shared.util;

import app.logging.StringUtils;

import app.nav.AppFacade;

import android.app.Activity;
import android.view.View;

import control.Control;
import control.MarketDataEntry;

import utils.Logger;

@SuppressWarnings("WeakerAccess")
public abstract class OrderParamCallbacks {
    public static void openOptionExercise(MarketDataEntry rec) {
        // A missing record or top activity is logged and nothing opens.
        if (rec == null) {
            Logger.logError("Record is missing. Cannot open Option Exercise screen.");
            return;
        }

        Activity activity = AppFacade.getTopActivity();
        if (activity == null) {
            Logger.logError("Activity is missing. Cannot open Option Exercise screen.");
            return;
        }
        // The screen is opened from the history store with the record's category.
        AppFacade.getHistoryStore().openOptionExercise(activity, rec.getCategory());
    }

    /**
     * A null button leaves the result false without checking the rules.
     */
    public static boolean updateVisibility(View btn, String exerciseValue) {
        boolean allowed = false;
        if (btn != null) {
            allowed = isOptionExerciseAllowed(exerciseValue);
            BaseUIUtil.setVisibleOrGone(btn, allowed);
        }
        return allowed;
    }

    public static boolean isOptionExerciseAllowed(String exerciseValue) {
        // Requires the auth store to be enabled and a non-empty value other than "false": "true"
        // or any other text allows the button, while "" and "false" hide it.
        return Control.getInstance().getAuthStore().isEnabled() && StringUtils.isNotEmpty(exerciseValue) && !StringUtils.isEqualTo(Boolean.FALSE.toString(), exerciseValue);
    }
}
