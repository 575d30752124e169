package atws.shared.activity.base;

import android.content.Context;
import android.content.Intent;

/**
 * Handles a request that waited for the switch from read-only to read-write access: starts the
 * activity or shows the dialog that the intent names. Returns whether the intent was handled.
 */
public interface ToggleDropDownEvent {
    boolean handleRoRwIntent(Context context, Intent intent);
}
