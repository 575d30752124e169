package atws.activity.base;

import android.app.Activity;

public class PasswordResetMenuItem implements SimpleMenuListAdapterVerbose.ActivityAction
{
    public final SimpleMenuListAdapterVerbose outer;

    public PasswordResetMenuItem(final SimpleMenuListAdapterVerbose outer)
    {
        this.outer = outer;
    }

    @Override
    public void onInvoke(final Activity activity)
    {
        new PasswordResetAction(PasswordResetMenuItem.this, activity, "UserName", activity);
    }
}
