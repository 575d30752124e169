/*
 * Drives an alert-editing screen made of four check-box condition sections (per-contract percent
 * change, margin with daily P&L, position, and a trade/FYI section) plus a mode section that picks
 * between a symbol filter and the alert's tool. The constructor finds every view through a
 * ViewHost, builds the sections in a fixed order and initializes them. applyConditions and
 * loadSettings push an AlertInfo's conditions and stored check-box flags into the controls, while
 * collectConditions reads the checked sections back into the alert. Static helpers append default
 * conditions built from the MtaDefaults returned by Control. The NotChecked rows can also be
 * written to ConfigStorage as a delimited string and parsed back later.
 */
package app.alerts.ui;

import app.alert.AlertInfo;
import app.strings.LocalizedStrings;
import app.mta.MtaDefaults;
import app.fyi.config.FYIConfiguration;
import resources.StringResources;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.logging.StringUtils;

import alerts.AlertStatus;
import alerts.ConditionType;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.activity.config.BaseTimeZoneAdapter;
import atws.shared.activity.config.ListSelectionDialog;
import atws.shared.app.BaseClient;
import atws.shared.fyi.FyiDisclaimerFragment;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.DualSeekBarPanel;
import atws.shared.ui.component.SeekBarAdapter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.PipeVector;

/**
 * Holds the sections that produce alert conditions; the order of the sections list decides the
 * order in which their conditions are gathered and bound.
 */
public class RaldeViaPanel {

    /**
     * Kept outside the sections list, so the loops that check, reset, load, save or collect
     * sections never reach it; each of those methods calls it directly where needed.
     */
    public ModeSection modeSection;
    public final NotCheckedSection notCheckedSection;
    public final List<ConditionSection> sections = new ArrayList<>();

    /**
     * The NotChecked section is both kept in its own field and placed first in the list.
     * initialize runs only after all four sections are built, and the mode section is created last
     * and is not part of that loop. Each section constructor dereferences views it finds through
     * viewHost, so those ids must resolve in the host's layout.
     */
    public RaldeViaPanel(ViewHost viewHost) {
        notCheckedSection = new NotCheckedSection(viewHost, ViewIds.notCheckedPanel, ViewIds.notCheckedState, ViewIds.notCheckedDescription, ViewIds.notCheckedRow);
        sections.add(notCheckedSection);
        sections.add(new MarginSection(viewHost, ViewIds.marginPanel, ViewIds.marginState, ViewIds.marginDescription, ViewIds.marginRow));
        sections.add(new PositionSection(viewHost, ViewIds.positionPanel, ViewIds.positionState, ViewIds.positionDescription, ViewIds.positionRow));
        sections.add(new FyiSection(viewHost, ViewIds.tradePanel, ViewIds.tradeState, ViewIds.tradeDescription, ViewIds.tradeRow));
        modeSection = new ModeSection(viewHost, ViewIds.notificationModePanel);
        for (ConditionSection conditionSection : sections) {
            conditionSection.initialize();
        }
    }

    /**
     * Delegates on every call, so no settings are cached here and each caller sees what Control
     * holds at that moment.
     */
    public static MtaDefaults currentSettings() {
        return fetchSettings();
    }

    public static SpannableString colorizeText(String text, int color) {
        return colorizeSpan(text, color);
    }

    /**
     * Appends default conditions in this order: percent change, margin plus daily P&L, position,
     * trade. Each helper checks its own defaults group and adds nothing when that group is
     * disabled. A null alert is ignored.
     */
    public static void addDefaultConditions(AlertInfo alertInfo) {
        if (alertInfo == null) {
            return;
        }

        NotCheckedSection.applyNotChecked(alertInfo);
        MarginSection.addMarginConditions(alertInfo);
        PositionSection.addPositionConditions(alertInfo);
        FyiSection.addFyiCondition(alertInfo);
    }

    /**
     * Returns null when there is no alert or it has no tool id. Priority 1 selects the
     * high-priority label and any other value selects the normal one, giving "<label>: <tool
     * name>".
     */
    public static String describeCondition(AlertInfo alertInfo) {
        if (alertInfo == null || !alertInfo.hasToolId()) {
            return null;
        }
        String txt = StringResources.getString((alertInfo.getPriority().intValue() == 1) ? StringIds.toolPriorityHigh : StringIds.toolPriorityNormal);
        txt += ": ";
        txt += alertInfo.getToolName();
        return txt;
    }

    public static MtaDefaults fetchSettings() {
        // Every settings lookup in this class ends here, at the Control singleton's report
        // settings.
        return Control.getInstance().getReportSettings();
    }

    // Removes the ${start} and ${end} markers and colours the text between them.
    public static SpannableString colorizeSpan(String text, int color) {
        // Worked example: "a${start}bc${end}d" gives start_pos 1, then "abc${end}d" gives end_pos
        // 3, and the final text "abcd" gets the colour on "bc". The end index is taken after the
        // start marker is removed, so both indexes refer to the final text. If either marker is
        // absent, no span is set, but the marker that is present is still stripped.
        int start_pos = text.indexOf("${start}");
        text = text.replace("${start}", "");
        int end_pos = text.indexOf("${end}");
        text = text.replace("${end}", "");
        SpannableString ss = new SpannableString(text);

        if (start_pos >= 0 && end_pos >= 0) {
            ss.setSpan(new ForegroundColorSpan(color), start_pos, end_pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Looks only at the four condition check boxes; the mode section never counts.
     */
    public boolean hasCheckedSection() {
        for (ConditionSection section : sections) {
            if (section.isSectionChecked()) {
                return true;
            }
        }
        return false;
    }

    public void selectNotChecked() {
        notCheckedSection.setSectionChecked(true);
    }

    /**
     * Of the sections, only MarginSection overrides reset, where it closes its time zone dialog;
     * the others inherit the empty base method.
     */
    public void resetAll() {
        for (ConditionSection section : sections) {
            section.reset();
        }
    }

    /**
     * Each section restores its check box from a DialogHost flag keyed by its root view id, or
     * rebinds from the alert when no flag is stored. The mode radios are then rebound from the
     * host's alert.
     */
    public void loadSettings(DialogHost dialogHost) {
        for (ConditionSection section : sections) {
            section.loadState(dialogHost);
        }
        modeSection.bindSettings(dialogHost.getAlert());
    }

    /**
     * Stores only the check-box flags that loadSettings reads back; the control values themselves
     * are not saved here.
     */
    public void saveSettings(DialogHost dialogHost) {
        for (ConditionSection section : sections) {
            section.saveState(dialogHost);
        }
    }

    public void persistNotChecked() {
        notCheckedSection.persist();
    }

    /**
     * A section contributes when its box is checked, or when z is true, in which case every
     * section's conditions are taken. Empty lists are skipped. The FYI section always returns one
     * condition, so it is included whenever it is checked or z is set. The new PipeVector replaces
     * the alert's conditions. modeSection.saveSettings then writes the symbol filter to the
     * presenter's alert, which need not be the alertInfo passed in.
     */
    public void collectConditions(AlertInfo alertInfo, boolean z) {
        PipeVector pipeVector = new PipeVector();
        for (ConditionSection section : sections) {
            List conditions = (section.isSectionChecked() || z) ? section.getConditions() : null;
            if (conditions != null && !conditions.isEmpty()) {
                pipeVector.addAll(conditions);
            }
        }
        alertInfo.setConditions(pipeVector);
        modeSection.saveSettings();
    }

    /**
     * With reset true, every box is cleared first so that bindConditions decides afresh which
     * sections the alert's conditions turn on. A null alert leaves everything untouched.
     */
    public void applyConditions(AlertInfo alertInfo, boolean reset) {
        if (alertInfo == null) {
            return;
        }
        for (ConditionSection section : sections) {
            if (reset) {
                section.setSectionChecked(false);
            }
            section.bindConditions(alertInfo, reset);
        }
        modeSection.bindSettings(alertInfo);
    }

    /**
     * Resolves a section's root view by id once; subclasses search inside that view or through the
     * host.
     */
    public abstract static class SectionBase {
        public final View view;
        public final ViewHost activity;

        public SectionBase(ViewHost viewHost, int id) {
            this.view = viewHost.findViewById(id);
            this.activity = viewHost;
        }
    }

    /**
     * A check-box section whose title and colours follow the box. It also acts as the seek-bar
     * callback of its own sliders, so any user change to a slider checks the section through
     * onUserChanged.
     */
    public abstract static class ConditionSection extends SectionBase implements CompoundButton.OnCheckedChangeListener, SeekBarAdapter.SeekBarChangeCallback {
        public final TextView titleView;
        public final TextView summaryTextView;
        public final CompoundButton checkBox;
        public final View rowView;
        public final View toggleRow;
        public final int activeColor;
        public final int inactiveColor;
        public final int summaryColor;

        /**
         * Clicks on either the row or the toggle row flip the check box, and the box's listener
         * then repaints. The check box and toggle row are found inside this section's own view,
         * because every section reuses the same ids. The title and summary views are looked up
         * across the whole host. The three colours are read from theme attributes once, and
         * updateColors is called directly because setting the listener does not fire it for the
         * initial state.
         */
        public ConditionSection(ViewHost activity, int id, int titleId, int summaryId, int rowId) {
            super(activity, id);
            this.rowView = activity.findViewById(rowId);
            this.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCheckBox(ConditionSection.this).setChecked(!getCheckBox(ConditionSection.this).isChecked());
                }
            });
            this.titleView = (TextView) activity.findViewById(titleId);
            this.summaryTextView = (TextView) activity.findViewById(summaryId);
            this.checkBox = (CompoundButton) view.findViewById(ViewIds.sectionCheckBox);
            this.toggleRow = view.findViewById(ViewIds.sectionCheckBoxRow);
            toggleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCheckBox(ConditionSection.this).setChecked(!getCheckBox(ConditionSection.this).isChecked());
                }
            });
            this.checkBox.setOnCheckedChangeListener(this);
            this.activeColor = BaseUIUtil.getColorFromAttr(activity.getActivity(), ColorIds.primaryTextColor);
            this.inactiveColor = BaseUIUtil.getColorFromAttr(activity.getActivity(), ColorIds.secondaryTextColor);
            this.summaryColor = BaseUIUtil.getColorFromAttr(activity.getActivity(), ColorIds.accentColor);
            updateColors();
        }

        /**
         * Static accessor used by the anonymous click listeners to reach the check box.
         */
        public static CompoundButton getCheckBox(ConditionSection section) {
            return section.checkBox;
        }

        @Override
        public void onUserChanged() {
            setSectionChecked(true);
        }

        public void reset() {
        }

        /**
         * Called once by the panel constructor, after all sections exist; it sets starting control
         * values.
         */
        public abstract void initialize();

        public boolean isSectionChecked() {
            return this.checkBox.isChecked();
        }

        /**
         * getFlag gives null when no flag was stored for this view id. In that case the box is
         * cleared and bindConditions derives the state from the alert's conditions; otherwise only
         * the box is restored and the controls keep their values.
         */
        public void loadState(DialogHost dialogHost) {
            Boolean value = dialogHost.getFlag(view.getId());
            if (value != null) {
                setSectionChecked(value);
            } else {
                setSectionChecked(false);
                bindConditions(dialogHost.getAlert(), false);
            }
        }

        public void saveState(DialogHost dialogHost) {
            dialogHost.setFlag(view.getId(), isSectionChecked());
        }

        public abstract List getConditions();

        public abstract void bindConditions(AlertInfo alertInfo, boolean isDefault);

        /**
         * Base behaviour only mirrors isEnabled() onto the box; NotCheckedSection overrides this
         * to add rows too.
         */
        public void applyState(AlertInfo alertInfo, MtaDefaults.BaseDefaults baseDefaults) {
            setSectionChecked(baseDefaults.isEnabled());
        }

        // Defaults are applied only to inactive alerts.
        public final void applyIfInactive(AlertInfo alertInfo, MtaDefaults.BaseDefaults baseDefaults) {
            // A global ConfigStorage switch turns off all default application, whatever the
            // alert's status. For any status other than INACTIVE, the box is left as it is.
            if (ConfigStorage.instance.isMtaDefaultsDisabled()) {
                return;
            }
            AlertStatus status = AlertStatus.getById(alertInfo.getStatusId());
            if (status == AlertStatus.INACTIVE) {
                applyState(alertInfo, baseDefaults);
            }
        }

        /**
         * CompoundButton only notifies its listener when the state actually changes, so setting
         * the current value again does not repaint.
         */
        public void setSectionChecked(boolean z) {
            checkBox.setChecked(z);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
            updateColors();
        }

        /**
         * Checked shows the "on" title in the primary colour with an accent summary; unchecked
         * shows the "off" title with both texts in the secondary colour.
         */
        public final void updateColors() {
            boolean isEnabled = checkBox.isChecked();
            titleView.setText(isEnabled ? StringIds.sectionOn : StringIds.sectionOff);
            titleView.setTextColor(isEnabled ? activeColor : inactiveColor);
            summaryTextView.setTextColor(isEnabled ? summaryColor : inactiveColor);
        }
    }

    /**
     * Holds a variable number of per-contract rows, each with a low/high percent slider. Rows are
     * keyed by conidEx, so conditions for the same contract merge into one row.
     */
    public static class NotCheckedSection extends ConditionSection implements View.OnClickListener {
        public final ViewGroup container;
        /**
         * Kept in step with the container's child views: addRow adds to both, and a row's remove
         * click takes it out of both.
         */
        public final List<ConditionRow> rows = new LinkedList<>();
        public final ViewHost activity3;

        /**
         * Removes any children the layout supplied before rows are added. The add button hands
         * control to the host's openAddCondition.
         */
        public NotCheckedSection(ViewHost viewHost, int id, int titleId, int summaryId, int rowId) {
            super(viewHost, id, titleId, summaryId, rowId);
            this.activity3 = viewHost;
            this.container = (ViewGroup) viewHost.findViewById(ViewIds.notCheckedContainer);
            this.container.removeAllViews();

            TextView notCheckedTitle = (TextView) viewHost.findViewById(ViewIds.notCheckedHint);
            SpannableString notCheckedText = colorizeText(StringResources.getString(StringIds.notCheckedHint), BaseUIUtil.getColorFromAttr(viewHost.getActivity(), ColorIds.accentColor));
            notCheckedTitle.setText(notCheckedText);
            viewHost.findViewById(ViewIds.notCheckedAddButton).setOnClickListener(this);
        }

        /**
         * Static path used when building default conditions: buildConditions already appends to
         * the alert, so its returned list is not needed here.
         */
        public static void applyNotChecked(AlertInfo alertInfo) {
            MtaDefaults.PercentChangeDefaults defaults = currentSettings().getPercentChangeDefaults();
            if (defaults.isEnabled()) {
                buildConditions(alertInfo, defaults);
            }
        }

        @Override
        public void applyState(AlertInfo alertInfo, MtaDefaults.BaseDefaults baseDefaults) {
            // The cast holds because this section's bindConditions passes PercentChangeDefaults to
            // applyIfInactive.
            applyWithSettings(alertInfo, (MtaDefaults.PercentChangeDefaults) baseDefaults);
        }

        @Override
        public void initialize() {
            // Clears views and rows together so the two stay matched.
            this.container.removeAllViews();
            this.rows.clear();
            setSectionChecked(false);
        }

        @Override
        public List getConditions() {
            // Rebuilds conditions from each row's current slider values, in row order; with no
            // rows the list is empty and collectConditions skips it.
            List<AlertInfo.Condition> conditions = new ArrayList<>();

            for (ConditionRow row : rows) {
                conditions.addAll(row.toConditions());
            }

            return conditions;
        }

        @Override
        public void bindConditions(AlertInfo alertInfo, boolean setDefaults) {
            if (alertInfo == null) {
                return;
            }

            boolean hasPercentCondition = false;
            List<AlertInfo.Condition> conditions = new ArrayList<>();
            for (Object conditionObj : alertInfo.getConditions()) {
                AlertInfo.Condition condition = (AlertInfo.Condition) conditionObj;
                conditions.add(condition);
                if (condition.getType().intValue() == ConditionType.CONDITION_PERCENT_CHANGE.key()) {
                    hasPercentCondition = true;
                }
            }

            MtaDefaults.PercentChangeDefaults defaults = currentSettings().getPercentChangeDefaults();
            addPercentChangeConditions(conditions, defaults);

            // Restoring stored rows leaves the box unchecked, which matches persist, since rows
            // are only stored while the box is unchecked.
            if (rows.isEmpty()) {
                List<AlertInfo.Condition> storedConditions = parseNotCheckedConditions();
                if (storedConditions != null) {
                    addPercentChangeConditions(storedConditions, defaults);
                }

                if (rows.isEmpty()) {
                    applyIfInactive(alertInfo, defaults);
                }
            } else {
                setSectionChecked(hasPercentCondition);
            }
        }

        @Override
        public void onClick(View view) {
            activity3.openAddCondition();
        }

        /**
         * Looks for an existing row with the same conidEx, and inflates and adds a new one only if
         * none is found. The value then goes to the slider named by the operator: "<=" sets the
         * primary (low) value and ">=" sets the secondary (high) value. Example: "<= -3" and ">=
         * 5" for one contract produce a single row with -3 and 5.
         */
        public final void addRow(MtaDefaults.ConditionRange range, AlertInfo.Condition condition) {
            ConditionRow conditionRow = null;
            for (ConditionRow row : rows) {
                if (StringUtils.stringEquals(row.condition.getConidEx(), condition.getConidEx())) {
                    conditionRow = row;
                    break;
                }
            }

            if (conditionRow == null) {
                View row = LayoutInflater.from(activity3.getActivity()).inflate(LayoutIds.notCheckedConditionRow, this.container, false);
                container.addView(row);
                conditionRow = new ConditionRow(row, condition, range, this);
                rows.add(conditionRow);
            }

            // Starts at zero so an unparsable value is logged and then treated like zero by the
            // check below.
            float fl = 0.0f;
            try {
                fl = Float.parseFloat(condition.getValue());
            } catch (Exception ex) {
                CommonUtils2.logErrorWithCause("Change Value is wrong for:" + condition, ex);
            }

            // Zero or max values leave the row at the values its range configuration gave it; a
            // newly created row is still kept.
            if (CommonUtils2.isZeroOrMaxValue(fl)) {
                return;
            }

            if (StringUtils.stringEquals(condition.getOperator(), "<=")) {
                conditionRow.percentControl.setPrimaryValue(fl);
            } else if (StringUtils.stringEquals(condition.getOperator(), ">=")) {
                conditionRow.percentControl.setSecondaryValue(fl);
            }

            conditionRow.percentControl.refresh();
        }

        /**
         * Only percent-change conditions make rows; the defaults object serves as every row's
         * slider range.
         */
        public final void addPercentChangeConditions(List<AlertInfo.Condition> conditions, MtaDefaults.PercentChangeDefaults defaults) {
            for (AlertInfo.Condition condition : conditions) {
                if (StringUtils.intEquals(condition.getType(), ConditionType.CONDITION_PERCENT_CHANGE.key())) {
                    addRow(defaults, condition);
                }
            }
        }

        /**
         * Rows are added from the defaults whether or not they are enabled; only the check box
         * follows isEnabled() in the base applyState. buildConditions also appends the same
         * conditions to the alert.
         */
        public void applyWithSettings(AlertInfo alertInfo, MtaDefaults.PercentChangeDefaults defaults) {
            List<AlertInfo.Condition> conditions = buildConditions(alertInfo, defaults);

            for (AlertInfo.Condition condition : conditions) {
                addRow(defaults, condition);
            }

            super.applyState(alertInfo, defaults);
        }

        /**
         * Pairs conIds with descriptions by index up to the shorter list, so 3 conIds and 2
         * descriptions yield 2 contracts, each given the same low and high values. Whatever
         * createPercentConditions returns is both appended to the alert's conditions and collected
         * in the result. A null list on either side returns an empty result and leaves the alert
         * unchanged.
         */
        public static List<AlertInfo.Condition> buildConditions(AlertInfo alertInfo, MtaDefaults.PercentChangeDefaults defaults) {
            List<AlertInfo.Condition> result = new ArrayList<>();

            List<String> conIds = defaults.getConIds();
            List<String> descriptions = defaults.getDescriptions();

            if (conIds == null || descriptions == null) {
                return result;
            }

            float lowValue = defaults.getLowValue();
            float highValue = defaults.getHighValue();
            int minSize = Math.min(conIds.size(), descriptions.size());

            for (int i = 0; i < minSize; i++) {
                List<AlertInfo.Condition> conditions = AuthorizationCallback.createPercentConditions(
                        conIds.get(i),
                        descriptions.get(i),
                        lowValue,
                        highValue);
                alertInfo.getConditions().addAll(conditions);
                result.addAll(conditions);
            }
            return result;
        }

        /**
         * Reads "|"-separated records of at least four ";"-separated fields: conidEx, description,
         * low, high. Example: "C1;Text;-2.0;3.0|" yields one contract. StringTokenizer skips empty
         * tokens, so the trailing "|" adds no record. Short records and bad numbers are logged and
         * skipped one by one. The method returns null, not an empty list, when nothing parsed,
         * including when nothing was stored.
         */
        public static List<AlertInfo.Condition> parseNotCheckedConditions() {
            String notChecked = ConfigStorage.instance.getMtaNotChecked();
            StringTokenizer st = new StringTokenizer(StringUtils.notNull(notChecked), "|");

            List<AlertInfo.Condition> conditions = null;
            while (st.hasMoreElements()) {
                String token = st.nextToken();
                try {
                    String[] parts = token.split(";");
                    if (parts.length >= 4) {
                        String conidEx = parts[0];
                        String description = parts[1];
                        String primaryValue = parts[2];
                        String secondaryValue = parts[3];
                        List<AlertInfo.Condition> rowConditions = AuthorizationCallback.createPercentConditions(
                                conidEx,
                                description,
                                Float.parseFloat(primaryValue),
                                Float.parseFloat(secondaryValue));
                        if (conditions == null) {
                            conditions = new ArrayList<>(rowConditions);
                        } else {
                            conditions.addAll(rowConditions);
                        }
                    } else {
                        CommonUtils2.logError("invalid line formaf of NotCheckedConditions: '" + token + "'");
                    }
                } catch (NumberFormatException ex) {
                    CommonUtils2.logErrorWithCause("invalid data in NotCheckedConditions: '" + token + "', " + ex, ex);
                }
            }
            return conditions;
        }

        /**
         * Writes the rows only while the box is unchecked; a checked box stores an empty string,
         * so any stored rows are dropped. Floats are appended with Java's float-to-string form,
         * such as "-2.0", which Float.parseFloat reads back.
         */
        public void persist() {
            String notChecked = "";
            if (!this.isSectionChecked()) {
                StringBuilder sb = new StringBuilder();
                for (ConditionRow row : this.rows) {
                    row.serialize(sb);
                }
                notChecked = sb.toString();
            }
            ConfigStorage.instance.setMtaNotChecked(notChecked);
        }

        /**
         * An inner class, so its remove click can reach the enclosing section's container and
         * rows.
         */
        public class ConditionRow implements View.OnClickListener {
            public final DualSeekBarPanel percentControl;
            public final AlertInfo.Condition condition;
            public final View view;
            public final int color;

            /**
             * The callback is the owning section, so dragging this row's slider checks the
             * NotChecked section.
             */
            public ConditionRow(View view, AlertInfo.Condition condition, MtaDefaults.ConditionRange range, SeekBarAdapter.SeekBarChangeCallback callback) {
                this.view = view;
                this.condition = condition;
                this.color = BaseUIUtil.getColorFromAttr(view.getContext(), ColorIds.secondaryTextColor);
                view.findViewById(ViewIds.conditionRowRemove).setOnClickListener(this);

                percentControl = new DualSeekBarPanel(view, ViewIds.conditionRowSeekBar, callback);
                percentControl.setSuffix("%");
                percentControl.setPrefix(null);
                percentControl.configure(range);
                percentControl.setDecimals(1);
                percentControl.refresh();

                String text = BaseUIUtil.formatText(condition.getContractDescription()).toString();
                TextView textView = (TextView) view.findViewById(ViewIds.conditionRowDescription);
                // Example: "ABC (NYSE)" gives value "ABC ", so the spans cover indexes 4 to the
                // end, "(NYSE)". With no "(" the value is the whole text and the spans are empty.
                String value = text.split("\\(", 2)[0];

                // The part from the first "(" on is shown smaller and dimmed.
                SpannableString ss = new SpannableString(text);
                ss.setSpan(new ForegroundColorSpan(color), value.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.9f), value.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(ss);
            }

            /**
             * Uses only the stored condition's conidEx and description; its original value and
             * operator are replaced by the current slider positions.
             */
            public List toConditions() {
                return AuthorizationCallback.createPercentConditions(condition.getConidEx(), condition.getContractDescription(), percentControl.getPrimaryValue(), percentControl.getSecondaryValue());
            }

            // Stored as conidEx;description;low;high|
            public void serialize(StringBuilder sb) {
                sb.append(condition.getConidEx()).append(";");
                sb.append(condition.getContractDescription()).append(";");
                sb.append(percentControl.getPrimaryValue()).append(";");
                sb.append(percentControl.getSecondaryValue()).append("|");
            }

            @Override
            public void onClick(View view) {
                container.removeView(this.view);
                rows.remove(this);
                NotCheckedSection.this.setSectionChecked(true);
            }
        }
    }

    /**
     * Combines an inverted margin-percentage slider, a daily P&L range slider and a time zone
     * picker. Any margin or P&L condition on the alert checks it.
     */
    public static class MarginSection extends ConditionSection implements View.OnClickListener {
        public final DualSeekBarPanel amountControl;
        public String timeZone;
        public TextView timeZoneView;
        public int labelColor;
        public int highlightColor;
        public final SeekBarAdapter marginSlider;
        public ListSelectionDialog dialog;
        /**
         * Position of timeZone in the allowed time zone list, used to preselect the picker entry.
         */
        public int timeZoneOffset;

        public MarginSection(ViewHost viewHost, int sectionId, int titleId, int summaryId, int rowId) {
            super(viewHost, sectionId, titleId, summaryId, rowId);
            this.labelColor = BaseUIUtil.getColorFromAttr(viewHost.getActivity(), ColorIds.accentColor);
            this.highlightColor = BaseUIUtil.getColorFromAttr(viewHost.getActivity(), ColorIds.secondaryTextColor);

            // Margin control
            View container = viewHost.findViewById(ViewIds.marginSeekBarContainer);

            TextView labelView = (TextView) viewHost.findViewById(ViewIds.marginHint);
            SpannableString ss = colorizeText(StringResources.getString(StringIds.marginHint), this.labelColor);
            labelView.setText(ss);

            // The slider is inverted: progress 0 is the maximum. For example, with maximum 99 and
            // step 1, the value 10 maps to progress 89, and progress 89 reads back as 10.
            marginSlider = new SeekBarAdapter(container, this) {
                // The seek bar runs from the maximum value down to the minimum.
                @Override
                public float computeValue() {
                    int progress = m_seekBar.getProgress();
                    return m_maxValue - progress * m_step;
                }

                @Override
                public void setValue(float marginValue) {
                    // An out-of-range value is only logged and is still applied. The int cast
                    // truncates, so with maximum 99 and step 2 the value 10 gives progress 44
                    // (from 44.5), which reads back as 11.
                    if (marginValue < m_minValue || marginValue > m_maxValue) {
                        CommonUtils2.logError("SeekBarAdapter progress=" + marginValue + ", is out of min-max range [" + m_minValue + "-" + m_maxValue + "]");
                    }
                    int progress = (int) ((m_maxValue - marginValue) / m_step);
                    m_seekBar.setProgress(progress);
                }
            };

            marginSlider.setSuffix("%");
            marginSlider.setRange(1.0f, 99.0f, 1.0f);
            marginSlider.expandRange();

            // The P&L control spans -100000 to 100000 in steps of 500 and shows one decimal with a
            // "K" suffix.
            amountControl = new DualSeekBarPanel(view, ViewIds.dailyPnlSeekBar, 1000, this);
            amountControl.setDecimals(1);
            amountControl.setSuffix("K");
            amountControl.setRange(-100000, 100000, 500);
            amountControl.refresh();

            view.findViewById(ViewIds.timeZoneSelector).setOnClickListener(this);
            timeZoneView = (TextView) view.findViewById(ViewIds.timeZoneText);
            // Example: the text top at y 100 and a toast 150 px tall give 100 - 150 - 20 = -70, so
            // the toast is placed with TOP gravity at y 100. A non-negative result uses BOTTOM
            // gravity offset by screenHeight - y, putting the toast's bottom at the text's top.
            // When getView() returns null nothing is measured and the BOTTOM branch is taken. A
            // height spec of 0 is UNSPECIFIED.
            view.findViewById(ViewIds.timeZoneInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] pos = new int[2];
                    getTimeZoneView(MarginSection.this).getLocationOnScreen(pos);
                    int locY = pos[1];

                    // Shown above the time zone text if it fits there, else below it.
                    Toast toast = Toast.makeText(MarginSection.this.view.getContext(), StringResources.getString(StringIds.timeZoneInfo), Toast.LENGTH_LONG);
                    DisplayMetrics metrics = ScreenMetrics.getMetrics2(viewHost.getActivity());
                    Integer belowMinus = null;
                    View toastView = toast.getView();
                    if (toastView != null) {
                        toastView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST), 0);
                        belowMinus = locY - toastView.getMeasuredHeight() - 20;
                    }

                    if (belowMinus != null && belowMinus < 0) {
                        toast.setGravity(Gravity.TOP, 0, locY);
                    } else {
                        toast.setGravity(Gravity.BOTTOM, 0, metrics.heightPixels - pos[1]);
                    }
                    toast.show();
                }
            });
        }

        public static TextView getTimeZoneView(MarginSection marginSection) {
            return marginSection.timeZoneView;
        }

        /**
         * If either the margin or the P&L defaults are enabled, all three conditions are added,
         * using the device's default time zone.
         */
        public static void addMarginConditions(AlertInfo alertInfo) {
            MtaDefaults settings = RaldeViaPanel.currentSettings();

            MtaDefaults.MarginDefaults marginDefaults = settings.getMarginDefaults();
            MtaDefaults.DailyPnlDefaults pnlDefaults = settings.getDailyPnlDefaults();

            if (!marginDefaults.isEnabled() && !pnlDefaults.isEnabled()) {
                return;
            }

            List<AlertInfo.Condition> margin_conditions = buildConditions(
                    marginDefaults.getDefaultValue(),
                    pnlDefaults.getLowValue(),
                    pnlDefaults.getHighValue(),
                    AlertsUtility.formatTimeZone(TimeZone.getDefault()));

            alertInfo.getConditions().addAll(margin_conditions);
        }

        /**
         * The margin value is truncated to an int, so 12.7 becomes "12". The variable named
         * highCondition carries lowPnl with "<=" and lowCondition carries highPnl with ">="; for
         * example -10000 gives "-10000.0". All three are OR-bound with the same time zone and
         * returned in the order: P&L "<=", P&L ">=", margin.
         */
        public static List<AlertInfo.Condition> buildConditions(float marginValue, float lowPnl, float highPnl, String timeZone) {
            AlertInfo.Condition mainCondition = new AlertInfo.Condition();
            mainCondition.setType(ConditionType.CONDITION_MARGIN.key());

            int marginValueInt = (int) marginValue;
            mainCondition.setValue(String.valueOf(marginValueInt));

            mainCondition.setOperator("<=");
            mainCondition.setLogicBind("o");
            mainCondition.setTimeZone(timeZone);

            AlertInfo.Condition highCondition = new AlertInfo.Condition();
            highCondition.setType(ConditionType.MTA_DAILY_PNL_NOTIFY.key());
            highCondition.setValue(String.valueOf(lowPnl));
            highCondition.setOperator("<=");
            highCondition.setLogicBind("o");
            highCondition.setTimeZone(timeZone);

            AlertInfo.Condition lowCondition = new AlertInfo.Condition();
            lowCondition.setType(ConditionType.MTA_DAILY_PNL_NOTIFY.key());
            lowCondition.setValue(String.valueOf(highPnl));
            lowCondition.setOperator(">=");
            lowCondition.setLogicBind("o");
            lowCondition.setTimeZone(timeZone);

            return ThreeItemList.listOf3(highCondition, lowCondition, mainCondition);
        }

        @Override
        public void reset() {
            dismissDialog();
        }

        /**
         * Starting values only: margin 10, label "USD", P&L -10000 to 10000. bindConditions later
         * replaces the label with the alert's conidEx.
         */
        @Override
        public void initialize() {
            setSectionChecked(false);
            marginSlider.setValue(10f);
            updateLabel("USD");
            amountControl.setPrimaryValue(-10000f);
            amountControl.setSecondaryValue(10000f);
        }

        /**
         * timeZone is whatever setTimeZone last stored, which stays null until a bind has run.
         */
        @Override
        public List getConditions() {
            float maintenanceEx = marginSlider.getCurrentValue();
            float primaryValue = amountControl.getPrimaryValue();
            float secondaryValue = amountControl.getSecondaryValue();
            return buildConditions(maintenanceEx, primaryValue, secondaryValue, timeZone);
        }

        @Override
        public void bindConditions(AlertInfo alertInfo, boolean z) {
            if (alertInfo == null) {
                return;
            }

            MtaDefaults.MarginDefaults marginDefaults = currentSettings().getMarginDefaults();
            marginSlider.configureFromSpec(marginDefaults);

            MtaDefaults.DailyPnlDefaults pnlDefaults = currentSettings().getDailyPnlDefaults();
            amountControl.configure(pnlDefaults);

            String str = null;
            for (Object obj : alertInfo.getConditions()) {
                AlertInfo.Condition condition = (AlertInfo.Condition) obj;
                Integer type = condition.getType();
                if (StringUtils.intEquals(type, ConditionType.CONDITION_MARGIN.key())) {
                    try {
                        int val = Integer.parseInt(condition.getValue());
                        marginSlider.setValue(Math.abs(val));
                    } catch (Exception ex) {
                        CommonUtils2.logErrorWithCause("Percent value is wrong for:" + condition, ex);
                    }
                    if (StringUtils.isEmpty(str)) {
                        str = condition.getTimeZone();
                    }

                    setSectionChecked(true);
                } else if (StringUtils.intEquals(type, ConditionType.MTA_DAILY_PNL_NOTIFY.key())) {
                    float val = 0.0f;
                    try {
                        val = Float.parseFloat(condition.getValue());
                    } catch (Exception ex) {
                        CommonUtils2.logErrorWithCause("Change Value is wrong for:" + condition, ex);
                    }

                    if (!CommonUtils2.isZeroOrMaxValue(val)) {
                        if (StringUtils.stringEquals(condition.getOperator(), "<=")) {
                            amountControl.setPrimaryValue(val);
                        } else if (StringUtils.stringEquals(condition.getOperator(), ">=")) {
                            amountControl.setSecondaryValue(val);
                        }
                    }

                    if (StringUtils.isEmpty(str)) {
                        str = condition.getTimeZone();
                    }

                    setSectionChecked(true);
                }
            }

            if (!isSectionChecked()) {
                marginSlider.setValue(marginDefaults.getDefaultValue());
                amountControl.setValues(pnlDefaults.getLowValue(), pnlDefaults.getHighValue());

                applyIfInactive(alertInfo, pnlDefaults);
            }

            marginSlider.expandRange();
            amountControl.refresh();

            updateLabel(alertInfo.getConidEx());

            if (StringUtils.isEmpty(str)) {
                str = AlertsUtility.formatTimeZone(TimeZone.getDefault());
            }

            String timeZone = AlertsUtility.matchTimezone(str);
            setTimeZone(timeZone);
        }

        @Override
        public void onClick(View v) {
            BaseTimeZoneAdapter adapter = new ListSelectionDialog.StringListAdapter(timeZoneView.getContext(), AlertsUtility.getAllowedTimezones(), this);
            adapter.setSelectedPosition(timeZoneOffset);
            dismissDialog();
            dialog = new ListSelectionDialog(adapter, timeZoneView.getContext(), StringIds.selectTimeZone);
            dialog.show();
        }

        /**
         * Used by reset and by onClick, so at most one picker dialog stays open.
         */
        public final void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        // Replaces any "(...)" suffix of the label with the given text.
        public final void updateLabel(String str) {
            if (StringUtils.isEmpty(str)) {
                return;
            }

            TextView labelView = (TextView) view.findViewById(ViewIds.dailyPnlLabel);
            String labelText = labelView.getText().toString();
            int idx = labelText.indexOf(40);
            if (idx != -1) {
                labelText = labelText.substring(0, idx).trim();
            }

            SpannableString ss = new SpannableString(labelText + " (" + str + ")");
            int end = ss.length();
            ss.setSpan(new ForegroundColorSpan(highlightColor), labelText.length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.9f), labelText.length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            labelView.setText(ss);
            view.invalidate();
        }

        /**
         * A server time zone shows a localized text with the company name token replaced; any
         * other zone shows its name followed by a down-pointing triangle as a dropdown marker.
         */
        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
            this.timeZoneOffset = CollectionUtils.indexOf(AlertsUtility.getAllowedTimezones(), timeZone);
            if (BaseUIUtil.isServerTimeZone(timeZone)) {
                timeZoneView.setText(StringResources.format(StringIds.serverTimeZone, LocalizedStrings.getTokenReplacement("${companyName}")));
            } else {
                timeZoneView.setText(timeZone + " \u25bc");
            }
        }
    }

    /**
     * A low/high position slider in percent, from -5 to 5 in steps of 0.5, that is checked by any
     * usable position condition.
     */
    public static class PositionSection extends ConditionSection {
        public final DualSeekBarPanel positionControl;

        public PositionSection(ViewHost viewHost, int id, int checkboxId, int textId, int containerId) {
            super(viewHost, id, checkboxId, textId, containerId);
            this.positionControl = new DualSeekBarPanel(this.view, ViewIds.positionSeekBar, this);

            positionControl.setSuffix("%");
            positionControl.setRange(-5, 5, 0.5f);
            positionControl.setDecimals(1);
            positionControl.refresh();

            TextView warningView = (TextView) viewHost.findViewById(ViewIds.positionHint);
            SpannableString ss = colorizeText(StringResources.getString(StringIds.positionHint), BaseUIUtil.getColorFromAttr(viewHost.getActivity(), ColorIds.accentColor));
            warningView.setText(ss);
        }

        public static void addPositionConditions(AlertInfo alertInfo) {
            MtaDefaults.PositionDefaults settings = currentSettings().getPositionDefaults();
            if (settings.isEnabled()) {
                alertInfo.getConditions().addAll(buildConditions(settings.getLowValue(), settings.getHighValue()));
            }
        }

        /**
         * Example: (-2, 2) gives "<= -2.0" and ">= 2.0", both OR-bound. Arrays.asList returns a
         * fixed-size list; callers only read it or copy it into other lists.
         */
        public static List<AlertInfo.Condition> buildConditions(float lowValue, float highValue) {
            AlertInfo.Condition lowCondition = new AlertInfo.Condition();
            lowCondition.setType(ConditionType.MTA_POSITION_NOTIFY.key());
            lowCondition.setValue(String.valueOf(lowValue));
            lowCondition.setOperator("<=");
            lowCondition.setLogicBind("o");
            AlertInfo.Condition highCondition = new AlertInfo.Condition();

            highCondition.setType(ConditionType.MTA_POSITION_NOTIFY.key());
            highCondition.setValue(String.valueOf(highValue));
            highCondition.setOperator(">=");
            highCondition.setLogicBind("o");
            AlertInfo.Condition[] conditions = {lowCondition, highCondition};
            return Arrays.asList(conditions);
        }

        @Override
        public void initialize() {
            // Sets starting slider values only and leaves the check box alone.
            positionControl.setValues(-2f, 2f);
        }

        @Override
        public List getConditions() {
            return buildConditions(positionControl.getPrimaryValue(), positionControl.getSecondaryValue());
        }

        @Override
        public void bindConditions(AlertInfo alertInfo, boolean z) {
            if (alertInfo == null) {
                return;
            }

            MtaDefaults.PositionDefaults settings = currentSettings().getPositionDefaults();
            positionControl.configure(settings);
            for (Object conditionObj : alertInfo.getConditions()) {
                AlertInfo.Condition condition = (AlertInfo.Condition) conditionObj;
                if (StringUtils.intEquals(condition.getType(), ConditionType.MTA_POSITION_NOTIFY.key())) {
                    float value = 0.0f;
                    try {
                        value = Float.parseFloat(condition.getValue());
                    } catch (Exception ex) {
                        CommonUtils2.logErrorWithCause("Change Value is wrong for:" + condition, ex);
                    }

                    if (CommonUtils2.isZeroOrMaxValue(value)) {
                        continue;
                    }

                    if (StringUtils.stringEquals(condition.getOperator(), "<=")) {
                        positionControl.setPrimaryValue(value);
                    } else if (StringUtils.stringEquals(condition.getOperator(), ">=")) {
                        positionControl.setSecondaryValue(value);
                    }

                    setSectionChecked(true);
                }
            }

            if (!isSectionChecked()) {
                positionControl.setValues(settings.getLowValue(), settings.getHighValue());
                applyIfInactive(alertInfo, settings);
            }
            positionControl.refresh();
        }
    }

    /**
     * Emits the single shared any-condition for trade notifications and fades a promotion view in
     * and out depending on the box and on FYI state.
     */
    public static class FyiSection extends ConditionSection {
        public final View fyiView;
        public boolean animating;
        /**
         * The most recent visibility requested while an animation runs, or null when there is
         * none.
         */
        public Boolean pendingVisible;

        public FyiSection(ViewHost viewHost, int id, int titleId, int summaryId, int rowId) {
            super(viewHost, id, titleId, summaryId, rowId);
            this.animating = false;
            this.pendingVisible = null;
            this.fyiView = viewHost.requireViewById(ViewIds.fyiAdvertisement);
            viewHost.requireViewById(ViewIds.fyiAdvAccept).setOnClickListener(this::onAcceptClick);
            viewHost.requireViewById(ViewIds.fyiAdvDismiss).setOnClickListener(this::onDismissClick);
            viewHost.requireViewById(ViewIds.fyiAdvOpen).setOnClickListener(view -> onFyiClicked(viewHost, view));
        }

        /**
         * Appends the shared AlertInfo.anyCondition instance itself, not a new condition.
         */
        public static void addFyiCondition(AlertInfo alertInfo) {
            if (RaldeViaPanel.currentSettings().getTradeDefaults().isEnabled()) {
                alertInfo.getConditions().add(AlertInfo.anyCondition);
            }
        }

        /**
         * Without an FYI counter, it logs and returns before dismissing anything. Otherwise the
         * click counts as an acceptance before the disclaimer opens; the host's activity must be a
         * FragmentActivity for the cast.
         */
        public final void onFyiClicked(ViewHost viewHost, View v) {
            if (BaseClient.getInstance().getFyiCounterInstance() == null) {
                viewHost.getLogger().err(".TradeSectionAdapter can't save settings. FYI manager is absent");
                return;
            }

            dismissFyi(true);
            FyiDisclaimerFragment.show((FragmentActivity) viewHost.getActivity(), null);
        }

        @Override
        public void initialize() {
        }

        @Override
        public List getConditions() {
            // Always exactly one condition, so collectConditions includes trade notifications
            // whenever this box is checked.
            return SingleItemList.listOf1(AlertInfo.anyCondition);
        }

        @Override
        public void bindConditions(AlertInfo alertInfo, boolean initial) {
            if (alertInfo == null) {
                return;
            }

            // The check box is set when the alert has a trade condition, and it is never
            // cleared here.
            if (alertInfo.hasTradeCondition()) {
                setSectionChecked(true);
            }

            // Defaults are considered only when the alert has no conditions of any kind, not
            // merely no trade condition.
            if (alertInfo.getConditions().isEmpty()) {
                applyIfInactive(alertInfo, currentSettings().getTradeDefaults());
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Unchecking always hides the promotion, and a null FYI configuration counts as FYI
            // being off. The stored counter rises only in dismissFyi.
            super.onCheckedChanged(compoundButton, checked);
            FYIConfiguration config = activity.getPresenter().getFyiConfiguration();
            boolean fyiEnabled = config != null && config.isEnabled();
            boolean showPromotion = false;
            // The promotion is shown at most three times while FYI is off.
            if (checked && !fyiEnabled) {
                if (ConfigStorage.instance.getTradePushAdvOnMtaShownCnt() < 3 && FeaturesHelper.instance().isTradePushAdvertisingEnabled()) {
                    showPromotion = true;
                }
            }
            setVisible(showPromotion);
        }

        // Fades the promotion in or out; a request made during an animation is applied afterwards.
        public final void setVisible(boolean visible) {
            if (this.animating) {
                this.pendingVisible = visible;
                return;
            }

            Animation animation = this.fyiView.getAnimation();
            if (animation != null) {
                animation.reset();
            }

            if ((this.fyiView.getVisibility() == View.VISIBLE) != visible) {
                this.animating = true;
                this.fyiView.animate()
                        .alpha(visible ? 1.0f : 0.0f)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                BaseUIUtil.setVisible(fyiView, true);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                FyiSection.this.animating = false;
                                if (!visible) {
                                    BaseUIUtil.setVisible(fyiView, false);
                                }
                                Boolean pending = pendingVisible;
                                pendingVisible = null;
                                if (pending != null && pending != visible) {
                                    setVisible(pending);
                                }
                            }
                        });
            }
        }

        // Accepting pushes the shown counter past the limit so the promotion is not shown again.
        public final void dismissFyi(boolean accepted) {
            // Accepting stores 4, above the limit of 3 checked in onCheckedChanged; dismissing
            // adds one, so with a count of 2 a dismissal stores 3 and the promotion is no longer
            // offered.
            int count = accepted ? 3 : ConfigStorage.instance.getTradePushAdvOnMtaShownCnt();
            count++;
            ConfigStorage.instance.setTradePushAdvOnMtaShownCnt(count);
            setVisible(false);
        }

        public final void onAcceptClick(View view) {
            dismissFyi(true);
        }

        public final void onDismissClick(View view) {
            dismissFyi(false);
        }
    }

    /**
     * Holds the symbol-filter radio (primary) with its text input and the tool radio (secondary).
     * It is bound and saved directly by the panel rather than through the sections list.
     */
    public static class ModeSection extends SectionBase {
        public final ViewHost activity2;
        public View headerView;
        public CompoundButton secondaryRadio;
        public CompoundButton primaryRadio;
        public View editRow;
        public View actionRow;
        public EditText textInput;
        public TextView summaryView;
        // Keeps the two radio buttons mutually exclusive.
        public final CompoundButton.OnCheckedChangeListener modeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                int id = buttonView.getId();
                primaryRadio.setOnCheckedChangeListener(null);
                secondaryRadio.setOnCheckedChangeListener(null);
                if (id == ViewIds.symbolFilterRadio) {
                    primaryRadio.setChecked(true);
                    secondaryRadio.setChecked(false);
                } else if (id == ViewIds.toolRadio) {
                    primaryRadio.setChecked(false);
                    secondaryRadio.setChecked(true);
                }
                primaryRadio.setOnCheckedChangeListener(this);
                secondaryRadio.setOnCheckedChangeListener(this);
            }
        };

        public ModeSection(ViewHost viewHost, int i) {
            super(viewHost, i);
            this.activity2 = viewHost;
            this.headerView = this.view.findViewById(ViewIds.modeDivider);
            this.secondaryRadio = (CompoundButton) this.view.findViewById(ViewIds.toolRadio);
            this.primaryRadio = (CompoundButton) this.view.findViewById(ViewIds.symbolFilterRadio);
            this.editRow = this.view.findViewById(ViewIds.toolRow);
            this.actionRow = this.view.findViewById(ViewIds.symbolFilterRow);
            this.textInput = (EditText) this.view.findViewById(ViewIds.symbolFilterInput);
            this.summaryView = (TextView) this.view.findViewById(ViewIds.toolDescription);
        }

        public static CompoundButton getSecondaryRadio(ModeSection modeSection) {
            return modeSection.secondaryRadio;
        }

        public static CompoundButton getPrimaryRadio(ModeSection modeSection) {
            return modeSection.primaryRadio;
        }

        /**
         * Installs the listeners on every call, replacing earlier ones. With a tool id, the tool
         * row shows the tool description; without one, the tool row, the divider and the primary
         * radio are hidden and the filter row is aligned to the parent's right (-1 is
         * RelativeLayout.TRUE).
         */
        public void bindSettings(AlertInfo alertInfo) {
            primaryRadio.setOnCheckedChangeListener(modeListener);
            secondaryRadio.setOnCheckedChangeListener(modeListener);
            editRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSecondaryRadio(ModeSection.this).setChecked(true);
                }
            });
            actionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPrimaryRadio(ModeSection.this).setChecked(true);
                }
            });
            textInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPrimaryRadio(ModeSection.this).setChecked(true);
                }
            });

            boolean isRow = alertInfo != null && alertInfo.hasToolId();
            if (isRow) {
                editRow.setVisibility(View.VISIBLE);
                summaryView.setText(describeCondition(alertInfo));
            } else {
                editRow.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
                primaryRadio.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionRow.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            }
            // The alert's own filter wins; otherwise the user's stored filter fills the input, but
            // an inherited filter still counts as "all symbols" below.
            String symbolFilter = alertInfo != null ? alertInfo.getSymbolFilter() : null;
            boolean allSymbols = StringUtils.isEmpty(symbolFilter);
            if (!allSymbols) {
                textInput.setText(symbolFilter);
            } else {
                PersistentSettings persistentSettings = UserPersistentStorage.getCurrent();
                String all_symbols = persistentSettings != null ? persistentSettings.getSymbolFilter() : null;
                if (!StringUtils.isEmpty(all_symbols)) {
                    textInput.setText(all_symbols);
                }
            }
            // The primary radio is checked when there is a filter or no tool; with a tool and no
            // filter, the tool radio is checked. These setChecked calls already pass through
            // modeListener, which keeps the pair exclusive.
            primaryRadio.setSelected(!allSymbols || !isRow);
            primaryRadio.setChecked(!allSymbols || !isRow);
            if (isRow) {
                secondaryRadio.setSelected(allSymbols);
                secondaryRadio.setChecked(allSymbols);
            }
        }

        /**
         * Tool mode saves an empty filter, clearing any previous one. The filter goes to the
         * presenter's current alert, if there is one, and the method returns true in every case.
         */
        public boolean saveSettings() {
            String filter = "";
            if (primaryRadio.isChecked()) {
                filter = textInput.getText().toString();
            }

            DialogHost presenter = activity2.getPresenter();
            AlertInfo alertInfo = presenter != null ? presenter.getAlert() : null;
            if (alertInfo != null) {
                alertInfo.setSymbolFilter(filter);
            }
            return true;
        }
    }
}
