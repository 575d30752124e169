/*
 * Debug-menu entry that starts the password reset by opening a PasswordResetAction input dialog,
 * with "UserName" as its text, on the invoking activity.
 */
package atws.activity.base;

import android.app.Activity;

public class PasswordResetMenuItem implements DebugMenuActions.ActivityAction
{
    public final DebugMenuActions outer;

    public PasswordResetMenuItem(final DebugMenuActions outer)
    {
        this.outer = outer;
    }

    @Override
    public void onInvoke(final Activity activity)
    {
        new PasswordResetAction(PasswordResetMenuItem.this, activity, "UserName", activity);
    }
}
