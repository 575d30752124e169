/*
 * Lists time zone choices as radio rows inside a ListSelectionDialog and passes a tap on to the
 * subclass. Before the list is shown, the caller supplies the list via setTimeZones, the dialog
 * via setDialog and the checked row via setSelectedPosition. getView inflates a row once, caches
 * its child views in a TimeZoneViewHolder tag, and bindView fills them from the TimeZoneWrapper at
 * that position. A click looks up the wrapper, hands it to onTimeZoneSelected, logs it and
 * dismisses the dialog.
 */
package atws.shared.activity.config;

import app.logging.StringUtils;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import utils.CommonUtils2;

public abstract class BaseTimeZoneAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Used both to inflate rows and, cast to Activity, to show the help dialog, so it must be an
     * Activity whenever help icons can appear.
     */
    public final Context context;
    public ListSelectionDialog dialog;
    /**
     * Raw list whose items must be TimeZoneWrapper instances, because getTimeZoneWrapper casts
     * them; getCount fails until it is set.
     */
    public List timeZones;
    /**
     * Index of the row drawn with its radio checked; onItemClick does not update it.
     */
    public int selectedPosition;


    public BaseTimeZoneAdapter(Context context) {
        this.context = context;
    }

    public ListSelectionDialog getDialog() {
        return dialog;
    }

    public void setDialog(ListSelectionDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Inflates a row without a parent and stores its five child views in a holder tag, so recycled
     * rows are rebound without new lookups. The holder constructor takes the subtitle first, then
     * the title.
     */
    public View createView(Context c) {
        View view = LayoutInflater.from(c).inflate(LayoutIds.time_zone_item, null);
        view.setTag(new TimeZoneViewHolder((TextView) view.findViewById(ViewIds.time_zone_subtitle),
                (TextView) view.findViewById(ViewIds.time_zone_title),
                (RadioButton) view.findViewById(ViewIds.time_zone_radio),
                view.findViewById(ViewIds.time_zone_auto_icon),
                view.findViewById(ViewIds.time_zone_help_icon)));
        return view;
    }

    public void setTimeZones(List timeZones) {
        this.timeZones = timeZones;
    }

    public int getCount() {
        return timeZones.size();
    }

    public Object getItem(int i) {
        return timeZones.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its holder tag, so only a fresh row needs inflating.
        if (convertView == null) {
            convertView = createView(context);
        }
        bindView(position, (TimeZoneViewHolder) convertView.getTag());
        return convertView;
    }

    /**
     * Views that are not an ImageView are left untouched. The listener is set again on each bind,
     * replacing the previous one, and it shows activity dialog 114.
     */
    public final void setupHelpIcon(View view) {
        if (view instanceof ImageView) {
            ImageView helpIcon = (ImageView) view;
            helpIcon.setImageResource(ResourceIds.ic_help);
            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) context).showDialog(114);
                }
            });
        }
    }

    public abstract void onTimeZoneSelected(TimeZoneWrapper item, int position, long id);

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Every child view is set to either visible or gone on each call, because a recycled row keeps
     * whatever state the previous position left.
     */
    public void bindView(int position, TimeZoneViewHolder tag) {
        TimeZoneWrapper timeZoneWrapper = getTimeZoneWrapper(position);
        TextView title = tag.getTitle();
        title.setText(timeZoneWrapper.getName());
        RadioButton radio = tag.getRadioButton();
        radio.setChecked(getSelectedPosition() == position);
        TextView subTitle = tag.getSubtitle();
        View autoIcon = tag.getAutoIcon();
        View helpIcon = tag.getHelpIcon();

        // AUTO and CONTRACT_ROLLING rows get a bold title and show the auto icon only when
        // showIcon is set; REGULAR rows have a normal title and no auto icon.
        if (timeZoneWrapper.getType() != TimeZoneWrapper.TYPE.REGULAR) {
            autoIcon.setVisibility(timeZoneWrapper.isShowIcon() ? View.VISIBLE : View.GONE);
            title.setTypeface(null, Typeface.BOLD);
        } else {
            autoIcon.setVisibility(View.GONE);
            title.setTypeface(null, Typeface.NORMAL);
        }

        // Only CONTRACT_ROLLING rows get the help icon.
        if (timeZoneWrapper.getType() == TimeZoneWrapper.TYPE.CONTRACT_ROLLING) {
            helpIcon.setVisibility(View.VISIBLE);
            setupHelpIcon(helpIcon);
        } else {
            helpIcon.setVisibility(View.GONE);
        }

        // Null or empty descriptions hide the subtitle; the two-argument wrapper constructor
        // passes an empty string, so those rows show no subtitle.
        if (StringUtils.isNotEmpty(timeZoneWrapper.getDescription())) {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(timeZoneWrapper.getDescription());
        } else {
            subTitle.setVisibility(View.GONE);
        }
    }

    public TimeZoneWrapper getTimeZoneWrapper(int position) {
        return (TimeZoneWrapper) timeZones.get(position);
    }

    /**
     * The subclass callback runs before the dismiss, and the dialog must already be set or
     * getDialog().dismiss() throws a NullPointerException.
     */
    public void onItemClick(AdapterView adapter, View view, int position, long id) {
        TimeZoneWrapper item = getTimeZoneWrapper(position);
        onTimeZoneSelected(item, position, id);
        CommonUtils2.logInfo("timezone selected is " + item);
        getDialog().dismiss();
    }

    public static class TimeZoneViewHolder {

        public TextView title;
        public View autoIcon;
        public View helpIcon;
        public TextView subtitle;
        public RadioButton radioButton;

        public TimeZoneViewHolder(TextView subtitle, TextView title, RadioButton radioButton, View autoIcon, View helpIcon) {
            this.title = title;
            this.autoIcon = autoIcon;
            this.helpIcon = helpIcon;
            this.subtitle = subtitle;
            this.radioButton = radioButton;
        }

        public View getAutoIcon() {
            return autoIcon;
        }

        public View getHelpIcon() {
            return helpIcon;
        }

        public TextView getSubtitle() {
            return subtitle;
        }

        public RadioButton getRadioButton() {
            return radioButton;
        }

        public TextView getTitle() {
            return title;
        }
    }

    /**
     * Row model whose name, type and description are fixed at construction; showIcon stays false
     * unless the public field is assigned, since there is no setter.
     */
    public static class TimeZoneWrapper {
        public final String name;
        public final String description;
        public boolean showIcon;
        public final TYPE type;

        public TimeZoneWrapper(String name, TYPE type) {
            this(name, type, "");
        }

        public TimeZoneWrapper(String name, TYPE type, String description) {
            this.name = name;
            this.type = type;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public boolean isShowIcon() {
            return showIcon;
        }

        public String getDescription() {
            return description;
        }


        public TYPE getType() {
            return type;
        }

        /**
         * REGULAR rows are drawn plain; the other two types are drawn bold, and CONTRACT_ROLLING
         * rows also get a help icon.
         */
        public enum TYPE {
            REGULAR,
            AUTO,
            CONTRACT_ROLLING
        }
    }
}
