/*
 * Shows a long toast with the message on the activity of the callback's CreateAlertRunnable;
 * CreateAlertCallback posts it to the UI thread.
 */
package atws.shared.activity.alerts;

import android.widget.Toast;

public class ShowToastRunnable implements Runnable {
    public final CreateAlertCallback callback;
    public final String message;

    public ShowToastRunnable(CreateAlertCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(callback.owner.activity, message, Toast.LENGTH_LONG).show();
    }
}
