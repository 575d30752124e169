package launch;

import android.app.Activity;
import android.content.Intent;

/**
 * Launch checks of the launcher activity.
 */
public class LaunchHelper {

    /**
     * A launcher icon tap while the app's task already runs starts a second launcher on top of
     * that task instead of bringing the task forward: the launcher is then not the task root.
     */
    public static boolean isDuplicateRun(Activity activity) {
        Intent intent = activity.getIntent();
        return !activity.isTaskRoot()
                && intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * The next startup screen replaces the launcher without a transition, and keeps the mark of a
     * start from the recent apps list.
     */
    public static void applyIntentFlags(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Intent launchIntent = activity.getIntent();
        if (launchIntent != null && (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        }
    }
}
