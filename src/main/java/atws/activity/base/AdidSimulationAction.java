/*
 * Debug dialog that stores the confirmed text in ConfigStorage as the simulated ADID and confirms
 * the change with a short toast.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import atws.shared.persistent.ConfigStorage;

import app.logging.StringUtils;

public class AdidSimulationAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;
    private final Activity activity;

    public AdidSimulationAction(final DebugMenuActions outer, final Context context, final String title,
            final String defaultAdid, final String defaltRegion, final Activity activity)
    {
        super(context, title, defaultAdid, defaltRegion);
        this.outer = outer;
        this.activity = activity;
    }

    /**
     * The input is saved even when it is empty, so confirming a blank field clears the simulation;
     * StringUtils.isEmpty decides which of the two toast texts appears.
     */
    @Override
    public void onInputConfirmed(final String adid)
    {
        ConfigStorage.instance.setSimulatedAdid(adid);
        Toast.makeText(activity, StringUtils.isEmpty(adid) ? "ADID simulation was cleaned up." :
                String.format("You configured to simulate ADID=%s", adid), Toast.LENGTH_SHORT).show();
    }
}
