/*
 * Debug-menu entry that starts the second-factor reset by opening a SecondFactorUserAction dialog,
 * with "UserName" as its text.
 */
package atws.activity.base;

import android.app.Activity;

public class SecondFactorMenuItem implements DebugMenuActions.ActivityAction
{
    public final DebugMenuActions outer;

    public SecondFactorMenuItem(final DebugMenuActions outer)
    {
        this.outer = outer;
    }

    @Override
    public void onInvoke(final Activity activity)
    {
        new SecondFactorUserAction(SecondFactorMenuItem.this, activity, "UserName", activity);
    }
}
