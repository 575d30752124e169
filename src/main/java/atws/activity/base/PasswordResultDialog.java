/*
 * UI-thread step that puts the password reset result into an EditText inside an AlertDialog, so
 * the text can be selected in place.
 */
package atws.activity.base;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class PasswordResultDialog implements java.lang.Runnable
{
    private final String result;
    public final PasswordResetTask task;

    public PasswordResultDialog(PasswordResetTask clickListener, String result)
    {
        task = clickListener;
        this.result = result;
    }

    @Override
    public void run()
    {
        // The view and the dialog both use the activity reached through task.action.
        final EditText editText = new EditText(task.action.activity);
        editText.setText(result);
        new AlertDialog.Builder(task.action.activity)
                .setView(editText)
                .setTitle("")
                .create().show();
    }
}
