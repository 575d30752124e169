/*
 * Debug dialog that sets the shared static AccountSettings.threshold from the typed text and falls
 * back to 10 when the text is not an integer.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import atws.shared.account.AccountSettings;

public class ThresholdAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;
    private final Activity activity;

    public ThresholdAction(final DebugMenuActions outer, final Context dialogTitle, final String appContext,
            final String threshold, final String activity, final Activity parent)
    {
        super(dialogTitle, appContext, threshold, activity);
        this.outer = outer;
        this.activity = parent;
    }

    @Override
    public void onInputConfirmed(final String input)
    {
        try
        {
            // Integer.parseInt does not trim, so " 5" fails just as "abc" does, and both set 10;
            // null also throws NumberFormatException and gets the default.
            AccountSettings.threshold = Integer.parseInt(input);
            Toast.makeText(activity, "New value of treshold was set to :" +
                    AccountSettings.threshold, Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e)
        {
            AccountSettings.threshold = 10;
            Toast.makeText(activity, "New value was not recognized as integer. Default value used: " +
                    AccountSettings.threshold, Toast.LENGTH_SHORT).show();
        }
    }
}
