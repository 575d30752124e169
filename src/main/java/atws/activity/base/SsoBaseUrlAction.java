/*
 * Debug dialog that saves the typed text in ConfigStorage as the simulated SSO base URL and echoes
 * it in a toast.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import atws.shared.persistent.ConfigStorage;

public class SsoBaseUrlAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;
    private final Activity activity;

    public SsoBaseUrlAction(final DebugMenuActions outer, final Context context, final String dialogTitle,
            final String input, final Activity activity)
    {
        super(context, dialogTitle, input);
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void onInputConfirmed(final String input)
    {
        // The value is stored exactly as typed, without trimming or checks, and an empty entry is
        // stored as well.
        ConfigStorage.instance.setSimulateSsoBaseUrl(input);
        Toast.makeText(activity, "SsoBaseUrl changed to: " + input, Toast.LENGTH_SHORT).show();
    }
}
