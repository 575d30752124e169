/*
 * List click handler for web-app descriptor files: it takes the tapped entry, reads its content
 * and opens a ChangedJsonSaveAction dialog holding that content, so the edit can be saved back.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import melneno.WebAppDescriptorsMetaData;

public class EditFileClickListener implements DialogInterface.OnClickListener {
    public final DebugMenuActions outer;
    private final ArrayAdapter arrayAdapter;
    public final Activity activity;

    public EditFileClickListener(final DebugMenuActions debugMenuActions,
            final ArrayAdapter arrayAdapter, final Activity activity)
    {
        this.outer = debugMenuActions;
        this.arrayAdapter = arrayAdapter;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // The adapter is raw, so the item is cast; every entry must be a WebAppDescriptorsMetaData
        // or the cast fails.
        final WebAppDescriptorsMetaData metaData = (WebAppDescriptorsMetaData) arrayAdapter.getItem(which);
        final String sourceJSON = metaData.readFile();
        final String title = String.format("Change \"%s\"", metaData.getFileName());
        final String message = String.format("You can change \"%s\" content even break it",
                metaData.getFileName());
        // Argument order matters: sourceJSON fills the dialogMessage parameter and the warning
        // text fills the title parameter, and both go straight to the InputDialog superclass.
        new ChangedJsonSaveAction(this, activity, title,
                sourceJSON, message, metaData);
    }
}
