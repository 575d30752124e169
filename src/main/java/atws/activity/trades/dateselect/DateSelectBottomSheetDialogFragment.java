/*
 * Shows a bottom sheet of preset trade date ranges and returns the picked one to the parent
 * fragment as a fragment result. show() puts the current range key and a multi-account flag into
 * the arguments. createContentView() reads them back, drops month and year to date when the flag
 * is set, and marks the row whose key matches. A tap reaches onItemSelected(), which computes the
 * range's dates at that moment, wraps them in DateRangeParcelable and closes the sheet.
 * PreCreatedDateRange holds the fixed list of presets and the date arithmetic for each one.
 */
package atws.activity.trades.dateselect;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

import kotlin.Pair;

import resources.StringResources;

/**
 * Bottom sheet that lists the date ranges of the trades list. The picked range goes back to the
 * parent fragment as the result "DATE_SELECT_REQUEST": its index in {@link PreCreatedDateRange#dateRanges()}
 * under "DATE_RANGE_TYPE" and its dates as a {@link DateRangeParcelable} under "DATE_RANGE".
 */
public class DateSelectBottomSheetDialogFragment extends TwsBottomSheetDialogFragment {

    public static final String TAG = "DateSelectBottomSheetDialogFragment";
    public static final String REQUEST_KEY = "DATE_SELECT_REQUEST";
    /**
     * The selection travels in the arguments as the range's key string, so the arguments bring it
     * back when the system re-creates the sheet.
     */
    private static final String ARG_SELECTED = "atws.trades.date.selected";
    private static final String ARG_MULTI_ACCOUNT = "atws.trades.date.multi_account";

    /**
     * A date range of the trades list, counted back from today. Month and year to date are offered
     * only to accounts that manage other accounts, and never for several accounts at once.
     */
    public static final class PreCreatedDateRange {
        /**
         * daysBack is the number of whole days before today at which the range starts. The value
         * -1 marks the to-date ranges, whose start is instead set to day 1 of calendarField. TODAY
         * runs from today to today, and LAST_7_DAYS starts six days back, which gives seven days
         * including today.
         */
        public static final PreCreatedDateRange TODAY = new PreCreatedDateRange("TODAY", R.string.TODAY, Calendar.DAY_OF_YEAR, 0, true, false);
        public static final PreCreatedDateRange YESTERDAY = new PreCreatedDateRange("YESTERDAY", R.string.YESTERDAY, Calendar.DAY_OF_YEAR, 1, true, false);
        public static final PreCreatedDateRange LAST_7_DAYS = new PreCreatedDateRange("LAST_7_DAYS", R.string.LAST_7_DAYS, Calendar.DAY_OF_YEAR, 6, true, false);
        public static final PreCreatedDateRange MONTH_TO_DATE = new PreCreatedDateRange("MTD", R.string.MONTH_TO_DATE, Calendar.DAY_OF_MONTH, -1, false, true);
        public static final PreCreatedDateRange YEAR_TO_DATE = new PreCreatedDateRange("YTD", R.string.YEAR_TO_DATE, Calendar.DAY_OF_YEAR, -1, false, true);

        /**
         * The order of this list is part of the result: onItemSelected sends a range's position in
         * it. For example, LAST_7_DAYS is 2 and YEAR_TO_DATE is 4, so reordering the list changes
         * what receivers read.
         */
        private static final List<PreCreatedDateRange> RANGES =
                Collections.unmodifiableList(Arrays.asList(TODAY, YESTERDAY, LAST_7_DAYS, MONTH_TO_DATE, YEAR_TO_DATE));

        private final String key;
        private final int titleResId;
        private final int calendarField;
        private final int daysBack;
        private final boolean allowedForMultiAccount;
        private final boolean managedAccountsOnly;

        private PreCreatedDateRange(String key, int titleResId, int calendarField, int daysBack, boolean allowedForMultiAccount,
                                    boolean managedAccountsOnly) {
            this.key = key;
            this.titleResId = titleResId;
            this.calendarField = calendarField;
            this.daysBack = daysBack;
            this.allowedForMultiAccount = allowedForMultiAccount;
            this.managedAccountsOnly = managedAccountsOnly;
        }

        public static List<PreCreatedDateRange> dateRanges() {
            return RANGES;
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return StringResources.getString(titleResId);
        }

        /**
         * There is no separate description; the title text is returned.
         */
        public String getDesc() {
            return getTitle();
        }

        public boolean getAllowedForMultiAccount() {
            return allowedForMultiAccount;
        }

        public boolean isManagedAccountsOnly() {
            return managedAccountsOnly;
        }

        /**
         * The first and the last day of the range, as of now. YESTERDAY is yesterday alone.
         */
        public Pair<Date, Date> getDates() {
            // Both ends start from the same instant, so both keep the current time of day and only
            // the day part moves. Example on 20 March: YESTERDAY gives 19 March to 19 March,
            // MONTH_TO_DATE sets the day of month to 1 and gives 1 March to 20 March, and
            // YEAR_TO_DATE gives 1 January to 20 March.
            Calendar end = Calendar.getInstance();
            // clone() makes start a separate Calendar, so the changes below to one end do not move
            // the other.
            Calendar start = (Calendar) end.clone();
            if (daysBack >= 0) {
                start.add(Calendar.DAY_OF_YEAR, -daysBack);
                // An identity check is enough because the constructor is private and these five
                // constants are the only instances. Only YESTERDAY moves its end back as well.
                if (this == YESTERDAY) {
                    end.add(Calendar.DAY_OF_YEAR, -1);
                }
            } else {
                start.set(calendarField, 1);
            }
            return new Pair<>(start.getTime(), end.getTime());
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * The dates of a picked range, as they travel in the fragment result.
     */
    public static final class DateRangeParcelable implements Parcelable {
        private final Date start;
        private final Date end;

        public DateRangeParcelable(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        public Date getStart() {
            return start;
        }

        public Date getEnd() {
            return end;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Both dates must be non-null here, since getTime() is called on each of them.
            dest.writeLong(start.getTime());
            dest.writeLong(end.getTime());
        }

        public static final Creator<DateRangeParcelable> CREATOR = new Creator<DateRangeParcelable>() {
            @Override
            public DateRangeParcelable createFromParcel(Parcel source) {
                // Start is written before end, and Java evaluates constructor arguments left to
                // right, so the first readLong() becomes start again.
                return new DateRangeParcelable(new Date(source.readLong()), new Date(source.readLong()));
            }

            @Override
            public DateRangeParcelable[] newArray(int size) {
                return new DateRangeParcelable[size];
            }
        };
    }

    /**
     * @param selected      the range shown as selected, or null
     * @param interval      the dates of the current selection (kept for the result when the same
     *                      range is picked again), or null
     * @param showYtdAndMtd whether month and year to date are offered
     */
    public static DateSelectBottomSheetDialogFragment show(FragmentManager fragmentManager, PreCreatedDateRange selected,
                                                           Pair<Date, Date> interval, boolean showYtdAndMtd) {
        // The selection is stored only when one is given; with null, no row is marked. The
        // multi-account flag is the inverse of showYtdAndMtd, and createContentView() treats a
        // missing flag as false.
        DateSelectBottomSheetDialogFragment fragment = new DateSelectBottomSheetDialogFragment();
        Bundle args = new Bundle();
        if (selected != null) {
            args.putString(ARG_SELECTED, selected.getKey());
        }
        args.putBoolean(ARG_MULTI_ACCOUNT, !showYtdAndMtd);
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG);
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.date_select_bottom_sheet, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.DATE);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        Bundle args = getArguments();
        // Without arguments, the sheet shows all ranges and marks none.
        boolean restricted = args != null && args.getBoolean(ARG_MULTI_ACCOUNT);
        String selected = args != null ? args.getString(ARG_SELECTED) : null;
        SelectableDateRangeAdapter adapter = new SelectableDateRangeAdapter(new OnItemSelectedReference(this), restricted);
        list.setAdapter(adapter);
        List<SelectableDateRangeAdapter.SelectablePreCreatedDateRangeWrapper> items = new ArrayList<>();
        for (PreCreatedDateRange range : PreCreatedDateRange.dateRanges()) {
            if (restricted && range.isManagedAccountsOnly()) {
                continue;
            }
            // A null selection never equals a key, so in that case no row is checked.
            items.add(new SelectableDateRangeAdapter.SelectablePreCreatedDateRangeWrapper(range, range.getKey().equals(selected)));
        }
        adapter.submitList(items);
        return view;
    }

    public void onItemSelected(PreCreatedDateRange range) {
        // The dates are computed when the row is tapped, not when the sheet opened. A sheet left
        // open past midnight therefore yields dates for the new day.
        Pair<Date, Date> dates = range.getDates();
        Bundle result = new Bundle();
        // Receivers get the range back with dateRanges().get(index). indexOf() cannot return -1
        // here, because every instance is in RANGES.
        result.putInt("DATE_RANGE_TYPE", PreCreatedDateRange.dateRanges().indexOf(range));
        result.putParcelable("DATE_RANGE", new DateRangeParcelable(dates.getFirst(), dates.getSecond()));
        // The result is set on the manager that hosts this sheet. The listener for REQUEST_KEY
        // must therefore be registered on the same manager that was passed to show().
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        dismiss();
    }

    @Override
    public String getSubscriptionName() {
        return TAG;
    }
}
