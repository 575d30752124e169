/*
 * Debug dialog that sets or clears a simulated mobile country code and then offers to restart the
 * app through a confirm dialog.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import atws.app.R;
import atws.shared.app.AppRestarter;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import resources.StringResources;

import app.logging.StringUtils;

public class MccSimulationAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;
    private final Activity activity;

    public MccSimulationAction(final DebugMenuActions outer, final Context context, final String title,
            final Activity activity)
    {
        super(context, title);
        this.outer = outer;
        this.activity = activity;
    }

    /**
     * Runs when the restart dialog is confirmed and passes true to AppRestarter.restart.
     */
    public static void restartApplication()
    {
        AppRestarter.restart(true);
    }

    @Override
    public void onInputConfirmed(final String mcc)
    {
        final String trimmed = StringUtils.clean(mcc).trim();
        // Accepts a country code or an empty string; the check uses the raw input, while the
        // stored value is the trimmed copy. For example, "au" stores "au" and the dialog starts
        // "au simulation", while "" stores null and the dialog starts "CLEAR- simulation".
        if (StringUtils.isCountryCode(mcc) || mcc.isEmpty())
        {
            // Any region override is cleared in both accepted cases.
            ConfigStorage.instance.setRegionOverride(null);
            ConfigStorage.instance.setSimulateMcc(mcc.isEmpty() ? null : trimmed);
            BaseUIUtil.createConfirmDialog(activity, (trimmed.isEmpty() ? "CLEAR-" : trimmed) +
                    " simulation\n" + StringResources.getString(R.string.RESTART_APP_ALERT_TITLE, "${mobileTws}"),
                    () -> restartApplication(), null).show();
        } else
        {
            // Other input gets only a toast, with the rejected text placed directly before the
            // hint; nothing is stored.
            Toast.makeText(activity, mcc + "Mobile Country Code(MCC) expected format for Australia:\"au\", USA \"us\"",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
