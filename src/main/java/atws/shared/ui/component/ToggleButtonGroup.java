/*
 * Builds one ToggleButton per value and spreads the buttons evenly over one or more containers,
 * keeping the values in their given order. The type of the first value picks a formatter for the
 * labels, and SeriesMode values get state icons in place of text. A click checks the clicked
 * button, unchecks every other one in all containers and then tells the host which value was
 * picked; checkValue performs the same check step without notifying.
 */
package atws.shared.ui.component;

import resources.DrawableIds;
import app.resources.LayoutIds;
import app.studies.SeriesMode;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import atws.shared.chart.ChartSettingsDialog;

import resources.StringResources;

import java.util.LinkedList;
import java.util.List;

/**
 * ToggleButton group implementation to handle selection and buttons behavior.
 */
public class ToggleButtonGroup {

    /**
     * Receives the selected value and supplies the context used to inflate the buttons.
     */
    public static interface ToggleHost {
        void onSelected(Object item);

        Context getContext();
    }

    public static interface ValueFormatter {
        public String format(Object obj);
    }

    /**
     * Integer values are treated as string resource ids and shown as that string.
     */
    public static final ValueFormatter integerFormatter = new ToggleButtonGroup.ValueFormatter() {
        @Override
        public String format(Object obj) {
            return toText((Integer) obj);
        }

        public String toText(Integer useId) {
            return StringResources.getStringForId(useId);
        }
    };

    public static final ValueFormatter stringFormatter = new ToggleButtonGroup.ValueFormatter() {
        @Override
        public String format(Object obj) {
            return toText((String) obj);
        }

        public String toText(String value) {
            return value;
        }
    };

    public static final ValueFormatter typeFormatter = new ToggleButtonGroup.ValueFormatter() {
        @Override
        public String format(Object obj) {
            return toText((SeriesMode) obj);
        }

        public String toText(SeriesMode value) {
            return value.getTitle();
        }
    };

    public static final ValueFormatter settingsFormatter = new ToggleButtonGroup.ValueFormatter() {
        @Override
        public String format(Object obj) {
            return toText((ChartSettingsDialog.SettingsItem) obj);
        }

        public String toText(ChartSettingsDialog.SettingsItem value) {
            return value.getTitle();
        }
    };

    public static final ValueFormatter rangeFormatter = new ToggleButtonGroup.ValueFormatter() {
        @Override
        public String format(Object obj) {
            return toText((ChartSettingsDialog.ChartPeriod) obj);
        }

        public String toText(ChartSettingsDialog.ChartPeriod value) {
            return value.getTitle();
        }
    };

    /**
     * Used when the values are empty or the first value's type is not matched; relies on toString.
     */
    public static final ValueFormatter defaultFormatter = new ToggleButtonGroup.ValueFormatter() {
        @Override
        public String format(Object obj) {
            return obj.toString();
        }
    };

    public final ToggleHost host;
    public final ViewGroup[] groups;
    public final int textSize;
    public final boolean useAltIcons;
    /**
     * One params object shared by all buttons; the weight of 1 splits each container's width
     * equally among its buttons.
     */
    public final LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    public final List values = new LinkedList();
    public ValueFormatter formatter = defaultFormatter;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The tag holds the value the button was built for, set in createButton.
            Object value = view.getTag();
            checkValue(value);
            host.onSelected(value);
        }
    };

    public ToggleButtonGroup(ToggleHost host, int textSize, ViewGroup container, boolean useAltIcons, Object... values) {
        this(host, textSize, new ViewGroup[]{container}, useAltIcons, values);
    }

    public ToggleButtonGroup(ToggleHost host, int textSize, ViewGroup[] containers, boolean useAltIcons, Object... values) {
        this.host = host;
        this.groups = containers;
        this.textSize = textSize;
        this.useAltIcons = useAltIcons;

        // Only the first value is inspected, so every value must share its type for the
        // formatter's cast to succeed.
        if (values != null && values.length > 0) {
            Object value = values[0];
            if (value instanceof Integer) {
                this.formatter = ToggleButtonGroup.integerFormatter;
            } else if (value instanceof String) {
                this.formatter = ToggleButtonGroup.stringFormatter;
            } else if (value instanceof SeriesMode) {
                this.formatter = ToggleButtonGroup.typeFormatter;
            } else if (value instanceof ChartSettingsDialog.SettingsItem) {
                this.formatter = ToggleButtonGroup.settingsFormatter;
            } else if (value instanceof ChartSettingsDialog.ChartPeriod) {
                this.formatter = ToggleButtonGroup.rangeFormatter;
            }
        }
        LayoutInflater inflater = LayoutInflater.from(host.getContext());

        int page = 0;
        // Each container takes at most capacity buttons; 5 values over 2 containers gives capacity
        // 3, so values 0 to 2 go into the first and 3 and 4 into the second.
        int capacity = (int) Math.ceil((double) values.length / containers.length);
        for (int i = 0; i < values.length; i++) {
            if (i >= (page + 1) * capacity) {
                page++;
            }
            ToggleButton btn = createButton(inflater, values[i]);
            this.values.add(values[i]);
            containers[page].addView(btn, buttonLayout);
        }
    }

    public final ToggleButton createButton(LayoutInflater inflater, Object value) {
        // Inflated without a parent; layout params come from addView in the constructor.
        ToggleButton button = (ToggleButton) inflater.inflate(LayoutIds.toggleButton, null);
        StateListDrawable drawable = null;
        if (formatter == ToggleButtonGroup.typeFormatter) {
            SeriesMode type = (SeriesMode) value;
            String key = type.getKey();
            // The three known series modes map to icon pairs, with useAltIcons picking the
            // highlight variant; a SeriesMode matching none keeps the default look and gets no
            // label.
            if (key.equals(SeriesMode.modeFirst.getKey())) {
                drawable = createStateDrawable(useAltIcons ? DrawableIds.toggleChartHighlight : DrawableIds.toggleChartHighlightLight, DrawableIds.toggleChartNormal);
            } else if (key.equals(SeriesMode.modeSecond.getKey())) {
                drawable = createStateDrawable(useAltIcons ? DrawableIds.toggleCandleHighlight : DrawableIds.toggleCandleHighlightLight, DrawableIds.toggleCandleNormal);
            } else if (key.equals(SeriesMode.modeThird.getKey())) {
                drawable = createStateDrawable(useAltIcons ? DrawableIds.toggleBarHighlight : DrawableIds.toggleBarHighlightLight, DrawableIds.toggleBarNormal);
            }
            if (drawable != null) {
                // With an icon, background, text and padding are cleared so only the top drawable
                // is shown.
                button.setBackgroundDrawable(null);
                button.setTextSize(0);
                button.setTextOn("");
                button.setTextOff("");
                button.setPadding(0, 0, 0, 0);
                button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
        } else {
            // A non-positive textSize leaves the inflated layout's text size in place.
            if (textSize > 0) {
                button.setTextSize(textSize);
            }
            // The same text is used for on and off, so the label does not change when checked.
            button.setTextOn(formatter.format(value));
            button.setTextOff(formatter.format(value));
        }
        button.setTag(value);
        button.setOnClickListener(clickListener);
        return button;
    }


    public final StateListDrawable createStateDrawable(int highlightDrawable, int normalDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        // The checked state is added before the empty state set, which matches any state, so
        // checked buttons get the highlight drawable.
        drawable.addState(new int[]{android.R.attr.state_checked}, StringResources.getDrawable(highlightDrawable));
        drawable.addState(new int[]{}, StringResources.getDrawable(normalDrawable));
        return drawable;
    }

    /**
     * findViewWithTag compares tags with equals; value must be non-null, and a value not in the
     * group unchecks every button.
     */
    public void checkValue(Object value) {
        for (Object checkedValue : values) {
            for (ViewGroup container : groups) {
                ToggleButton button = (ToggleButton) container.findViewWithTag(checkedValue);
                if (button != null) {
                    button.setChecked(value.equals(checkedValue));
                }
            }
        }
    }
}
