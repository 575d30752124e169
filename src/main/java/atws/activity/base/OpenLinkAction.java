/*
 * Debug dialog that shows the typed link in a toast and asks BaseClient to launch it in a browser.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import atws.shared.app.BaseClient;

import app.logging.StringUtils;

public class OpenLinkAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;
    private final Activity activity;

    public OpenLinkAction(final DebugMenuActions outer, final Context context, final String value,
            final String title, final Activity activity)
    {
        super(context, value, title);
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void onInputConfirmed(final String topic)
    {
        Toast.makeText(activity, "Opening link = " + topic, Toast.LENGTH_SHORT).show();
        // The toast shows the raw text, but the browser gets it after StringUtils.clean and trim,
        // so surrounding spaces are dropped.
        BaseClient.getInstance().launchBrowserUrl(StringUtils.clean(topic).trim(), true);
    }
}
