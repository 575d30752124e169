/*
 * An input dialog whose confirmed text replaces the static CqeManager.debugUrl and is echoed in a
 * Toast on the stored Activity.
 */
package atws.activity.base;

import app.http2.CqeManager;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class LinkOverrideDialog extends DebugMenuActions.InputDialog {

    private final Activity activity;

    public LinkOverrideDialog(Context context, String title, String defaultValue, Activity activity) {
        super(context, title, defaultValue);
        this.activity = activity;
    }

    @Override
    public void onInputConfirmed(String url) {
        // Any confirmed text, empty included, is stored as is.
        CqeManager.debugUrl = url;
        Toast.makeText(activity, url + " is overriding links in all CQE responses.", Toast.LENGTH_SHORT).show();
    }
}
