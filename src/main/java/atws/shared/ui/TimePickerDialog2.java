/*
 * Alert dialog with three NumberPicker wheels side by side: hour (0 to 23), minute and second (0
 * to 59), each shown as two digits. The constructor clamps the start values into range and, when
 * asked for a 12-hour view, relabels the hour wheel. Pressing OK commits the wheels and passes
 * their values to the listener; Cancel only closes the dialog.
 */
package atws.shared.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import android.app.AlertDialog;

import java.util.Locale;

/**
 * Time picker dialog that also picks seconds: three wheels for hour, minute and second. The
 * listener gets the picked time when the positive button is pressed.
 */
public class TimePickerDialog2 extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Receives the picked time of day.
     */
    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute, int second);
    }

    private final OnTimeSetListener m_callBack;
    private final NumberPicker m_hourPicker;
    private final NumberPicker m_minutePicker;
    private final NumberPicker m_secondPicker;

    public TimePickerDialog2(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int second, boolean is24HourView) {
        super(context);
        m_callBack = callBack;

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);

        // The hour wheel always holds 0 to 23; the 12-hour view only relabels those values, so the
        // listener still receives a 24-hour hour.
        m_hourPicker = createPicker(context, 23, hourOfDay);
        if (!is24HourView) {
            String[] hours = new String[24];
            for (int h = 0; h < 24; h++) {
                // Hour labels for the 12-hour view: 0 gives 12 AM, 12 gives 12 PM, 13 gives 1 PM.
                int h12 = h % 12 == 0 ? 12 : h % 12;
                hours[h] = h12 + (h < 12 ? " AM" : " PM");
            }
            m_hourPicker.setDisplayedValues(hours);
        }
        m_minutePicker = createPicker(context, 59, minute);
        m_secondPicker = createPicker(context, 59, second);
        wheels.addView(m_hourPicker);
        wheels.addView(m_minutePicker);
        wheels.addView(m_secondPicker);
        setView(wheels);

        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        // With a null listener the negative button only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    private static NumberPicker createPicker(Context context, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(v -> String.format(Locale.US, "%02d", v));
        // Start values outside the range are clamped: a minute of 75 starts at 59, and -3 starts
        // at 0.
        picker.setValue(Math.max(0, Math.min(max, value)));
        return picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && m_callBack != null) {
            // Clearing focus makes each wheel commit a value still being typed in its edit field
            // before getValue is read.
            m_hourPicker.clearFocus();
            m_minutePicker.clearFocus();
            m_secondPicker.clearFocus();
            m_callBack.onTimeSet(m_hourPicker.getValue(), m_minutePicker.getValue(), m_secondPicker.getValue());
        }
    }
}
