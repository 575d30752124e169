/*
 * Builds the seven day choices for a selectable RecyclerView bar. Entry n carries the one-bit mask
 * 1 << n and a label: today and yesterday use localized strings, and the five days before use the
 * short weekday, short month and day of month. maskToIndex maps a mask back to its entry position.
 * onBindViewHolder goes through bindDayItem, so the base adapter prepares the holder before the
 * label is set.
 */
package atws.activity.trades;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;

import l10n.L10n;

import app.locale.LanguageManager;

import java.util.Calendar;

public class DayFilterAdapter extends SelectableAdapter {

    public final LayoutInflater inflater;

    public static class DayItem {
        public final int mask;
        public final String label;

        public DayItem(int mask, String label) {
            this.mask = mask;
            this.label = label;
        }
    }

    /**
     * Fixed at seven entries, so the masks run from 1 at index 0 to 64 at index 6.
     */
    public final DayItem[] days = new DayItem[7];

    public static class DayViewHolder extends ItemViewHolder {
        public final TextView textView;

        public DayViewHolder(TextView view, SelectableAdapter adapter) {
            super(view, adapter);
            this.textView = view;
        }
    }

    public DayFilterAdapter(Context context) {
        days[0] = new DayItem(1 << 0, L10n.getString(R.string.TODAY));
        days[1] = new DayItem(1 << 1, L10n.getString(R.string.YESTERDAY));
        final Calendar calendar = Calendar.getInstance();
        // Starts two days back so that index 2 is the day before yesterday; each loop pass then
        // steps one more day back, filling indexes 2 to 6 with older days.
        calendar.add(Calendar.DAY_OF_MONTH, -2);


        for (int n = 2; n < days.length; n++) {
            // Weekday and month names follow the app locale, not the device default.
            final String wday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, LanguageManager.getAppLocale());
            final String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, LanguageManager.getAppLocale());
            final int mday = calendar.get(Calendar.DAY_OF_MONTH);
            // The mask bit always equals the array index, which lets maskToIndex recover the
            // position from the mask alone.
            days[n] = new DayItem(
                    1 << n,
                    wday + " " + month + " " + mday
            );
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int indexOfItem(Object item) {
        return maskToIndex((DayItem) item);
    }

    @Override
    public int getItemCount() {
        return days.length;
    }

    @Override
    public DayItem getItem(int position) {
        return days[position];
    }

    // Position of the single set bit of the mask, or -1 if the mask is empty or has several bits set.
    public int maskToIndex(DayItem item) {
        if (item == null || item.mask == 0) {
            return -1;
        }

        // Example: mask 8 has three trailing zeros and 8 >>> 3 is 1, so the result is 3; mask 12
        // has two trailing zeros but 12 >>> 2 is 3, so the result is -1.
        final int tzr = Integer.numberOfTrailingZeros(item.mask);
        return ((item.mask >>> tzr) == 1) ? tzr : -1;
    }

    public void bindDayItem(DayViewHolder holder, int position) {
        // Runs before the label is set, so the base adapter's per-position handling of the holder
        // is applied first.
        super.prepareViewHolder(holder, position);

        DayItem item = getItem(position);
        holder.textView.setText(item.label);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = (TextView) inflater.inflate(R.layout.trades_day_recycler_view_item, parent, false);
        return new DayViewHolder(textView, this);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDayItem((DayViewHolder) holder, position);
    }
}
