/*
 * Opens a time picker for a ManualCancelTimeDialog, preset to the time shown in its time view and
 * following the device's 12- or 24-hour setting. Each click builds a new ManualTimePickerDialog,
 * stores it in the dialog so it can later be dismissed, and shows it. The picked time goes to the
 * dialog's time-set listener.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import java.text.ParseException;
import java.util.Date;

public class TimeClickListener implements View.OnClickListener {
    private final Context context;
    /**
     * Package-visible so that ManualTimePickerDialog can check whether this activity is finishing.
     */
    final Activity activity;
    private final ManualCancelTimeDialog dialog;

    public TimeClickListener(final ManualCancelTimeDialog dialog, final Context context, final Activity activity) {
        this.dialog = dialog;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
            String time = ManualCancelTimeDialog.getTimeView(dialog).getText().toString();
            boolean is24h = DateFormat.is24HourFormat(context);
            Date t = new Date();
            // A prompt or any other text that does not parse leaves t at the current time.
            try {
                t = OrderTimeParamItem.timeFormat2.parse(time);
            } catch (ParseException e) {
            }
            ManualCancelTimeDialog.setTimePickerDialog(dialog, new ManualTimePickerDialog(this, activity,
                    ManualCancelTimeDialog.getTimeSetListener(dialog), t.getHours(), t.getMinutes(), t.getSeconds(), is24h));
        ManualCancelTimeDialog.getTimePickerDialog(dialog).show();
    }
}
