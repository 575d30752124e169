/*
 * Confirm step of the JSON editor: writes the edited text back through the chosen
 * WebAppDescriptorsMetaData item and names the saved file in a toast.
 */
package atws.activity.base;

import android.content.Context;
import android.widget.Toast;

import melneno.WebAppDescriptorsMetaData;

public class ChangedJsonSaveAction extends DebugMenuActions.InputDialog
{
    public final EditFileClickListener clickListener;
    private final WebAppDescriptorsMetaData descriptor;

    public ChangedJsonSaveAction(final EditFileClickListener clickListener, final Context context,
            final String dialogTitle, final String dialogMessage, final String title,
            final WebAppDescriptorsMetaData itemS)
    {
        super(context, dialogTitle, dialogMessage, title);
        this.clickListener = clickListener;
        descriptor = itemS;
    }

    @Override
    public void onInputConfirmed(final String input)
    {
        // A null file version is passed on as an empty string, so saveFile always receives a
        // non-null version argument.
        final String version = descriptor.fileVersion();
        descriptor.saveFile(version != null? version : "", input);
        // The toast uses the activity held by the list listener that opened this dialog.
        Toast.makeText(clickListener.activity, String.format("Saved changed JSON in \"%s\"",
                descriptor.getFileName()), Toast.LENGTH_SHORT).show();
    }
}
