/*
 * Debug dialog that opens the typed text as a URL outside the app through BaseUIUtil, logging
 * under a "Hotkey Manager" prefix.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;

import atws.shared.util.BaseUIUtil;

import utils.PrefixedLogger2;

public class HotkeyLinkAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;
    private final Activity activity;

    public HotkeyLinkAction(final DebugMenuActions outer, final Context title, final String context,
            final Activity activity)
    {
        super(title, context);
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void onInputConfirmed(final String itemS)
    {
        // The input is passed unchanged, with no cleaning or trimming.
        BaseUIUtil.openUrlExternally(activity, itemS, new PrefixedLogger2("Hotkey Manager"));
    }
}
