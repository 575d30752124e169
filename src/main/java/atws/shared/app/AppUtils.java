package atws.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Base of the app's plain dialogs, and the checks dialogs make before they touch the window of
 * the activity they belong to.
 */
public class AppUtils extends Dialog {

    public AppUtils(Context context) {
        super(context);
    }

    /** True when the context's activity is finishing or gone: its windows must not be shown. */
    public static boolean isFinishing(Context context) {
        Activity activity = findActivity(context);
        return activity != null && (activity.isFinishing() || activity.isDestroyed());
    }

    /** True when the context's activity has been destroyed. */
    public static boolean isDestroyed(Context context) {
        Activity activity = findActivity(context);
        return activity != null && activity.isDestroyed();
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }
}
