/*
 * Time picker dialog whose show and dismiss do nothing once the activity held by its
 * TimeClickListener is finishing. TimeClickListener creates it with the cancel dialog's time-set
 * listener and the time currently shown in that dialog.
 */
package atws.shared.activity.orders;

import android.content.Context;

import atws.shared.app.AppUtils;
import atws.shared.ui.TimePickerDialog2;

public class ManualTimePickerDialog extends TimePickerDialog2 {
    /**
     * Holds the activity whose finishing state gates show and dismiss.
     */
    private final TimeClickListener timeClickListener;

    @Override
    public void dismiss() {
        if (AppUtils.isFinishing(timeClickListener.activity))
            return;

        super.dismiss();
    }

    @Override
    public void show() {
        if (AppUtils.isFinishing(timeClickListener.activity))
            return;

        super.show();
    }

    public ManualTimePickerDialog(final TimeClickListener timeClickListener, final Context context, final OnTimeSetListener callBack, final int hourOfDay, final int minute, final int second, final boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, second, is24HourView);
        this.timeClickListener = timeClickListener;
    }
}
