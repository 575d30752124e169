/*
 * Lets the user pick a date and a time for a manual order cancel. Two text views show the values
 * and open the platform date and time pickers when tapped. Picking either half also fills the
 * other half with the current date or time if it still shows its prompt, and the clear button puts
 * both back to their prompts. getTimeMillis parses the two texts back into a moment through
 * OrderTimeParamItem.parseCalendar. Title and positive caption travel in the fragment arguments,
 * and the entered texts survive recreation through the saved instance state.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import resources.StringResources;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import atws.shared.activity.alerts.AbstractDateTimeField;
import atws.shared.app.AppUtils;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.TimePickerDialog2;
import atws.shared.util.BaseUIUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import utils.CommonUtils2;

/**
 * Dialog for choosing the date and time of a manual order cancel.
 */
public class ManualCancelTimeDialog extends AlertDialogFragment {
    /**
     * Title string id, replaced in onCreateDialog from the TITLE argument, with this same id as
     * the default.
     */
    public int m_titleResId = StringIds.manual_cancel_time_title;
    public int m_positiveButtonResId = StringIds.ok;
    /**
     * These views are null until createDialog runs, and most methods here read them, so those
     * methods need onCreateDialog to have run first.
     */
    public TextView timeView;
    public TextView dateView;
    /**
     * Kept so that onDestroyView can dismiss whichever picker is still open; each tap on a view
     * replaces it with a new dialog.
     */
    public TimePickerDialog2 timePickerDialog;
    public DatePickerDialog datePickerDialog;
    public View clearButton;

    /**
     * Builds a Date from today with the picked hour, minute and second; only the time of day is
     * shown, because setTimeText formats it with the time format.
     */
    public final TimePickerDialog2.OnTimeSetListener timeSetListener = new TimePickerDialog2.OnTimeSetListener() {
        @Override
        public void onTimeSet(int hourOfDay, int minuteOfHour, int second) {
            Date time = new Date();
            time.setHours(hourOfDay);
            time.setMinutes(minuteOfHour);
            time.setSeconds(second);
            setTimeText(time);
        }
    };

    public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {
            Date date = new Date();
            // The day is set to 1 first so that a month change cannot roll over: on Jan 31,
            // picking Feb 10 without this step would turn Feb 31 into Mar 3 and end at Mar 10.
            date.setDate(1);
            // Date counts years from 1900, so picking 2024 stores 124; the date click handler adds
            // the 1900 back.
            date.setYear(year - 1900);
            date.setMonth(monthOfYear);
            date.setDate(dayOfMonth);
            setDateText(date);
        }
    };

    /**
     * These static accessors let TimeClickListener read and replace this dialog's time view,
     * time-set listener and time picker.
     */
    public static TextView getTimeView(final ManualCancelTimeDialog dialog) {
        return dialog.timeView;
    }

    public static TimePickerDialog2.OnTimeSetListener getTimeSetListener(final ManualCancelTimeDialog dialog) {
        return dialog.timeSetListener;
    }

    public static TimePickerDialog2 getTimePickerDialog(final ManualCancelTimeDialog dialog) {
        return dialog.timePickerDialog;
    }

    public static void setTimePickerDialog(final ManualCancelTimeDialog dialog, final TimePickerDialog2 timePickerDialog) {
        dialog.timePickerDialog = timePickerDialog;
    }

    /**
     * Maps dialog buttons to callbacks. Positive always runs positiveButtonAction, so that action
     * must not be null. The negative action and the dismiss listener are optional and skipped when
     * null, any other button is only logged, and a cancel does nothing.
     */
    public static AlertDialogFragment.AlertDialogListener createDialogListener(
        final Runnable positiveButtonAction,
        final Runnable negativeButtonAction,
        final DialogInterface.OnDismissListener dismissListener) {
        return new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onDialogCancelled(final int requestCode, final DialogInterface dialog) {
            }

            @Override
            public void onDialogButtonClicked(final int requestCode, final DialogInterface dialog, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        positiveButtonAction.run();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (negativeButtonAction != null) {
                            negativeButtonAction.run();
                        }
                        break;
                    default:
                        CommonUtils2.logError("non supported: " + whichButton);
                        break;
                }
            }

            @Override
            public void onDialogDismissed(final int requestCode, final DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        };
    }

    public ManualCancelTimeDialog() {
    }

    /**
     * Returns the selected date and time in milliseconds, or null if it cannot be determined.
     */
    public Long getTimeMillis() {
        // Returns null when parseCalendar cannot produce a calendar from the two texts.
        Calendar cal = getSelectedCalendar();
        return cal == null ? null : cal.getTimeInMillis();
    }

    /**
     * Returns the selected date and time as a Calendar, or null.
     */
    private Calendar getSelectedCalendar() {
        String date = dateView.getText().toString();
        String time = timeView.getText().toString();
        return OrderTimeParamItem.parseCalendar(date, time);
    }

    private void setDateText(final Date date) {
        // A date that is today is shown as the localized today string instead of as a formatted
        // date.
        if (DateUtils.isToday(date.getTime())) {
            dateView.setText(StringIds.today);
        } else {
            dateView.setText(AbstractDateTimeField.dateFormat.format(date));
        }

        // Fill in the current time if no time is set yet
        if (timeView.getText().equals(StringResources.getString(StringIds.select_time))) {
            // Reached only while the time shows its prompt; setTimeText then finds the date
            // already filled, so the two methods never call each other back and forth.
            Calendar cal = Calendar.getInstance();
            setTimeText(cal.getTime());
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeText(final Date date) {
        // The time is written before the date is checked, so the nested setDateText sees a filled
        // time and does not call back here.
        timeView.setText(OrderTimeParamItem.timeFormat2.format(date));
        // Fill in the current date if no date is set yet
        if (dateView.getText().equals(StringResources.getString(StringIds.select_date))) {
            Calendar cal = Calendar.getInstance();
            setDateText(cal.getTime());
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Default arguments: the standard title and the OK caption, in a fresh bundle.
     */
    public void prepareArguments() {
        setDialogArguments(null, StringIds.manual_cancel_time_title, StringIds.ok);
    }

    /**
     * A null bundle gets a new one; otherwise the caller's bundle is written into and becomes the
     * arguments. Must run before the dialog is shown, because onCreateDialog reads these keys.
     */
    public void setDialogArguments(final Bundle bundle, final int titleResId, final int positiveButtonResId) {
        Bundle args = bundle == null ? new Bundle() : bundle;
        args.putInt("TITLE", titleResId);
        args.putInt("POSITIVE_BUTTON_CAPTION", positiveButtonResId);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The defaults keep the standard title and caption when a key is missing, but getArguments
        // must not be null, so an argument setter has to run first.
        this.m_titleResId = getArguments().getInt("TITLE", StringIds.manual_cancel_time_title);
        this.m_positiveButtonResId = getArguments().getInt("POSITIVE_BUTTON_CAPTION", StringIds.ok);
        return createDialog(savedInstanceState);
    }

    private Dialog createDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(this.m_titleResId);
        // Not cancelable, so a back press or an outside tap does not close it; only the buttons
        // do.
        setCancelable(false);

        Context ctx = builder.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View v = inflater.inflate(LayoutIds.manual_cancel_time_dialog, null);
        // Clear puts both views back to their prompts and hides itself; it becomes visible again
        // once either value is filled in.
        clearButton = v.findViewById(ViewIds.manual_cancel_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                timeView.setText(StringIds.select_time);
                dateView.setText(StringIds.select_date);
                clearButton.setVisibility(View.GONE);
            }
        });
        timeView = (TextView) v.findViewById(ViewIds.manual_cancel_time);
        // Taps on the time go through TimeClickListener, which parses the shown time and opens a
        // ManualTimePickerDialog.
        timeView.setOnClickListener(new TimeClickListener(this, ctx, activity));
        dateView = (TextView) v.findViewById(ViewIds.manual_cancel_date);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String date = dateView.getText().toString();
                // If the text does not parse, for example a prompt or the today string, the picker
                // opens at the current date.
                Date d = new Date();
                try {
                    d = AbstractDateTimeField.dateFormat.parse(date);
                } catch (ParseException e) {
                }
                // Adds 1900 back because Date years count from 1900; for example, 124 opens the
                // picker at 2024.
                datePickerDialog = new DatePickerDialog(activity, dateSetListener,
                        d.getYear() + 1900, d.getMonth(), d.getDate()) {
                    @Override
                    public void dismiss() {
                        // Showing and dismissing are skipped while the activity is finishing, so
                        // the picker never acts on a window that is going away.
                        if (AppUtils.isFinishing(activity))
                            return;

                        super.dismiss();
                    }

                    @Override
                    public void show() {
                        if (AppUtils.isFinishing(activity))
                            return;

                        super.show();
                    }
                };
                datePickerDialog.show();
            }
        });
        // Restores the texts saved by onSaveInstanceState; the clear button shows only when the
        // saved date part is not the select-date prompt.
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString(ARGUMENT_DATE_TIME);
            if (saved != null) {
                String[] parts = OrderTimeParamItem.splitValue(saved);
                dateView.setText(parts[0]);
                timeView.setText(parts[1]);
                BaseUIUtil.setVisibleOrGone(clearButton, !StringResources.getString(StringIds.select_date).equals(parts[0]));
            }
        }

        // Setting the time will occur from onStart.
        builder.setView(v);
        // The fragment itself is passed as the click listener for both buttons.
        builder.setPositiveButton(this.m_positiveButtonResId, this);
        builder.setNegativeButton(StringIds.cancel, this);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Dismisses any open pickers before the view is destroyed so that they do not outlive it.
        AbstractDateTimeField.dismissDialogs(datePickerDialog, timePickerDialog);
        super.onDestroyView();
    }

    private static final String ARGUMENT_DATE_TIME = "ARGUMENT_DATE_TIME";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Date and time are joined with '|', the form that createDialog splits back into two parts
        // through OrderTimeParamItem.splitValue.
        outState.putString(ARGUMENT_DATE_TIME, dateView.getText().toString() + "|" + timeView.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills in the current moment only when both views are empty, so restored or already
        // picked values stay. Empty text is not the prompt, so setDateText alone would not fill
        // the time, which is why both setters are called.
        if (StringUtils.isEmpty(dateView.getText().toString()) && StringUtils.isEmpty(timeView.getText().toString())) {
            Calendar cal = Calendar.getInstance();
            setDateText(cal.getTime());
            setTimeText(cal.getTime());
        }
    }
}
