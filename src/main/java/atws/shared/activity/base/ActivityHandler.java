/*
 * Lets callers report an activity's visibility and ask whether it is attached.
 */
package atws.shared.activity.base;

import android.app.Activity;

public interface ActivityHandler {
    void onActivityVisibility(Activity activity, boolean state);
    boolean isActivityAttached(Activity activity);
}
