package atws.activity.base;

import android.app.Activity;

public class SecondFactorMenuItem implements SimpleMenuListAdapterVerbose.ActivityAction
{
    public final SimpleMenuListAdapterVerbose outer;

    public SecondFactorMenuItem(final SimpleMenuListAdapterVerbose outer)
    {
        this.outer = outer;
    }

    @Override
    public void onInvoke(final Activity activity)
    {
        new SecondFactorUserAction(SecondFactorMenuItem.this, activity, "UserName", activity);
    }
}
