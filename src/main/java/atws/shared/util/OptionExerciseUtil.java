package atws.shared.util;

import android.app.Activity;
import android.view.View;

import app.logging.StringUtils;
import app.nav.AppFacade;
import control.Record;
import utils.CommonUtils2;

/**
 * The option exercise indicator of positions (shown when the server marks the position as
 * exercisable) and the way into the exercise screen.
 */
public final class OptionExerciseUtil {

    private OptionExerciseUtil() {
    }

    /**
     * The server sends an exercise flag only for positions that can be exercised.
     */
    public static boolean isOptionExerciseAllowed(String exerciseFlag) {
        return StringUtils.isNotEmpty(exerciseFlag);
    }

    /**
     * Shows the view when the flag allows exercise, hides it otherwise; returns whether it is shown.
     */
    public static boolean updateVisibility(View view, String exerciseFlag) {
        boolean visible = isOptionExerciseAllowed(exerciseFlag);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return visible;
    }

    /**
     * Opens the exercise screen for the record's contract from the top activity.
     */
    public static void openOptionExercise(Record record) {
        Activity activity = AppFacade.getTopActivity();
        if (record == null || activity == null) {
            CommonUtils2.logError("OptionExerciseUtil.openOptionExercise: no " + (record == null ? "record" : "activity"));
            return;
        }
        AppFacade.getActivityStarter().startActivityWithName(activity, record.getConidExchange());
    }
}
