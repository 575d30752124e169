/*
 * Lays out and updates the market data rows and the margin requirement rows of the contract
 * details screen. The constructor reads theme colors and clears whatever column containers the
 * layout provides. It then spreads the REGULAR fields evenly across those columns as FieldRow
 * views and binds six fixed MarginRow views inside the margins panel. updateFromRecord is the
 * per-update entry point: it refreshes the margin header and rows, then, depending on the market
 * data show mode, refreshes field values and applies background and text colors. The text and
 * background colors follow the halted, delayed and frozen states.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contracts.ContractDescription2;
import app.logging.StringUtils;
import app.quoteinfo.ui.ValueCell;

import resources.StringResources;

import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnDrawHelper;
import atws.shared.ui.table.IndexedItem;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MarketDataFieldsPanel {

    public final List<FieldRow> fieldRows;
    public final List<MarginRow> marginRows;
    public final ViewGroup marginsPanel;
    public final TextView marginsTitleView;
    /**
     * Theme colors are resolved once, from the host activity, at construction; a later theme
     * change is not picked up by this panel.
     */
    public final int haltedBgColor;
    public final int delayedBgColor;
    public final int primaryTextColor;
    public final int haltedFgColor;
    public final int frozenFgColor;

    /**
     * Looks the contract's price scale up again on every call, so decimal padding follows the
     * contract's current scale rather than a value captured at construction.
     */
    public final IndexedItem scaleSupplier;

    public MarketDataFieldsPanel(final ContractDetailsHost host,
                                 final ContractDescription2 connId,
                                 final List<ContractDetailsMarketField> fields,
                                 final ViewGroup parent) {
        scaleSupplier = () -> getDisplayScale(connId);

        Activity activity = host.getHostActivity();
        haltedBgColor = BaseUIUtil.getThemeColor(activity, R.attr.halted_bg);
        delayedBgColor = BaseUIUtil.getThemeColor(activity, R.attr.delayed_bg);
        primaryTextColor = BaseUIUtil.getThemeColor(activity, R.attr.primary_text);
        haltedFgColor = BaseUIUtil.getThemeColor(activity, R.attr.halted_fg);
        frozenFgColor = BaseUIUtil.getThemeColor(activity, R.attr.frozen_fg);

        fieldRows = new ArrayList<>();

        View questionImage = parent.findViewById(R.id.infoSign);
        // The info icon in the margins header opens the FAQ entry tagged "android_margin_info".
        LinksUtils2.bindFaqClick(questionImage, "android_margin_info");

        marginsPanel = parent.findViewById(R.id.margins_panel);
        marginsTitleView = parent.findViewById(R.id.marginsTitle);
        // The list order is the display order of the margin rows. The list is unmodifiable because
        // updateMarginRows walks it three times and expects the same rows each time.
        marginRows = Collections.unmodifiableList(Arrays.asList(
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL, R.id.label_margin_initial, R.id.value_margin_initial),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL_LONG, R.id.label_margin_initial_long, R.id.value_margin_initial_long),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL_SHORT, R.id.label_margin_initial_short, R.id.value_margin_initial_short),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.label_margin_maintenance, R.id.value_margin_maintenance),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG, R.id.label_margin_maintenance_long, R.id.value_margin_maintenance_long),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT, R.id.label_margin_maintenance_short, R.id.value_margin_maintenance_short)
        ));

        List<ViewGroup> columns = new ArrayList<>();

        // collect the columns present in the current layout
        ViewGroup column1 = parent.findViewById(R.id.mktdata_column1);
        if (column1 != null)
            columns.add(column1);
        ViewGroup column2 = parent.findViewById(R.id.mktdata_column2);
        if (column2 != null)
            columns.add(column2);
        ViewGroup column3 = parent.findViewById(R.id.mktdata_column3);
        if (column3 != null)
            columns.add(column3);

        // Existing children are removed so rebuilding the panel on the same parent does not stack
        // duplicate rows.
        for (ViewGroup viewGroup : columns) {
            viewGroup.removeAllViews();
        }

        // GAP_FILLER is kept only for a two-column layout. This removes it from the caller's list,
        // not from a copy.
        if (columns.size() != 2)
            fields.remove(ContractDetailsMarketField.GAP_FILLER);

        List<ContractDetailsMarketField> regularFields = new ArrayList<>();

        // Only REGULAR fields become field rows; fields of any other type are skipped here.
        for (ContractDetailsMarketField field : fields) {
            if (field.fieldType() == ContractDetailsMarketField.FieldType.REGULAR)
                regularFields.add(field);
        }

        LayoutInflater inflater = host.getLayoutInflater();

        // Fields are split in order into equal-sized column runs. With 7 fields and 2 columns, 7 /
        // 2 = 3.5, so indexes 0 to 3 go to the first column and 4 to 6 to the second. With 3
        // columns the limits are 7 / 3 ≈ 2.33 and 14 / 3 ≈ 4.67, giving indexes 0 to 2, then 3 and
        // 4, then 5 and 6.
        for (int i = 0; i < regularFields.size(); i++) {
            ContractDetailsMarketField field = regularFields.get(i);
            ViewGroup toRowViewGroup;
            if (columns.size() < 2) {//showing single pane
                toRowViewGroup = columns.get(0);
            } else if (columns.size() < 3) {
                // order horizontally, need to split the fields by half columns
                if ((double) i < (double) regularFields.size() / 2) {
                    // its in the 1st column
                    toRowViewGroup = columns.get(0);
                } else {
                    // its in the 2nd column
                    toRowViewGroup = columns.get(1);
                }
            } else {
                // order horizontally, need to split the fields by 3rd columns
                if ((double) i < (double) regularFields.size() / 3) {
                    // its in the 1st column
                    toRowViewGroup = columns.get(0);
                } else if ((double) i < (double) (regularFields.size() * 2) / 3) {
                    // its in the 2nd column
                    toRowViewGroup = columns.get(1);
                } else {
                    // its in the 3rd column
                    toRowViewGroup = columns.get(2);
                }
            }
            addFieldRow(inflater, toRowViewGroup, field);
        }
    }

    /**
     * Resolves the contract through the Control singleton each time it is called, so it depends on
     * that contract already being known there.
     */
    public static int getDisplayScale(ContractDescription2 conId) {
        return Control.getInstance().findContract(conId).getPriceScale();
    }

    public final int transparentColor() {
        return StringResources.getColor(R.color.transparent_black);
    }

    /**
     * The row is attached to its column before the FieldRow wraps it. fieldRows keeps creation
     * order, which is column by column.
     */
    public final void addFieldRow(LayoutInflater inflater, ViewGroup parent, ContractDetailsMarketField field) {
        View rowView = inflater.inflate(R.layout.contract_details_name_value_new, parent, false);
        parent.addView(rowView);
        fieldRows.add(new FieldRow(rowView, field));

    }

    /**
     * Mode 1 takes the delayed background first, then the halted background when isHalted is true;
     * otherwise the background is transparent.
     */
    public final int pickBackground(boolean isHalted, int mode) {
        return mode == 1 ?
                delayedBgColor
                : isHalted ?
                haltedBgColor
                : transparentColor();
    }

    /**
     * Rows whose field does not support background coloring keep their current background.
     */
    public final void applyRowBackground(int color) {
        for (FieldRow fieldRow : fieldRows) {
            if (fieldRow.hasBackgroundColoring()) {
                fieldRow.applyBackground(color);
            }
        }
    }

    /**
     * Halted applies only for mode 5 and only while the auth store does not suppress halted
     * display. For example, mode 5 with suppression on gives a transparent background and primary
     * text.
     */
    public final void applyColoring(int mode) {
        final boolean isHalted = mode == 5 &&
                !Control.getInstance().getAuthStore().suppressHalted();

        applyRowBackground(pickBackground(isHalted, mode));

        // Every row first gets the base text color, which is the halted foreground when halted.
        final int basicTextColor = isHalted ? haltedFgColor : primaryTextColor;
        for (ValueCell row : fieldRows) {
            row.applyTextColor(basicTextColor);
        }
        // When not halted, rows with coloring support are recolored again: frozen foreground for
        // mode 6, primary text otherwise. Halted rows keep the halted foreground.
        if (!isHalted) {
            final int frozenTextColor = mode == 6
                    ? frozenFgColor : primaryTextColor;
            for (FieldRow fieldRow : fieldRows) {
                if (fieldRow.hasColoring()) {
                    fieldRow.applyTextColor(frozenTextColor);
                }
            }
        }
    }

    /**
     * Margins are refreshed in every mode; the show mode decides only what happens to the field
     * rows afterwards.
     */
    public void updateFromRecord(Record record, int mktDataShowMode) {
        updateMarginHeader(record);
        updateMarginRows(record);

        // Mode 4 leaves the field rows exactly as they were: no new values and no recoloring.
        if (mktDataShowMode == 4) {
            return;
        }
        // Mode 2 clears row backgrounds to transparent but does not write new values or text
        // colors.
        if (mktDataShowMode == 2) {
            applyRowBackground(transparentColor());
            return;
        }
        updateFieldRows(record);

        applyColoring(mktDataShowMode);
    }

    public final void updateMarginHeader(Record record) {
        final String marginHeader = ContractDetailsMarketField.getMarginHeader(record);

        // The title keeps its previous text when the view is missing from the layout or the header
        // string is empty.
        if (marginsTitleView != null && StringUtils.isNotEmpty(marginHeader)) {
            marginsTitleView.setText(StringResources.getString(R.string.MARGIN_REQUIREMENTS) + " " + marginHeader);
        }
    }

    public final void updateMarginRows(final Record record) {
        JSONObject jsonObject = record.marginsJson();
        // The whole margins panel is hidden when the record carries no margins JSON, and the row
        // update stops there.
        BaseUIUtil.setVisibleOrGone(marginsPanel, jsonObject != null);
        if (jsonObject == null) {
            return;
        }

        for (MarginRow marginRow : marginRows) {
            marginRow.bindRecord(record);
        }

        // Values are aligned on their right edge by padding each one by its gap to the widest
        // value. For example, widths of 40 and 60 pixels give the first value 20 pixels of start
        // padding and the second none.
        float maxWidth = 0;
        for (MarginRow marginRow : marginRows) {
            float width = marginRow.measureWidth();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        for (MarginRow marginRow : marginRows) {
            float width = marginRow.measureWidth();
            // A row with an empty value measures 0, so its padding is left unchanged. That also
            // keeps setLeftPadding from running when valueView is null.
            if (width > 0) {
                marginRow.setLeftPadding((int) (maxWidth - width));
            }
        }
    }

    public final void updateFieldRows(Record record) {
        for (FieldRow fieldRow : fieldRows) {
            fieldRow.updateRow(record);
        }
    }

    /**
     * Wraps one inflated name/value row. Its label is set once from the field, and the value text
     * is refreshed from each record.
     */
    public class FieldRow extends ValueCell {

        public final ContractDetailsMarketField field;

        public FieldRow(View value, ContractDetailsMarketField field) {
            super(value, R.id.value, PrivacyDisplayMode.NORMAL);
            this.field = field;
            TextView label = BaseUIUtil.findTextViewById(getView(), R.id.label);

            // A non-positive label resource id leaves the label blank instead of passing an
            // invalid id to setText.
            final int labelId = field.labelResourceId();
            if (labelId > 0) {
                label.setText(labelId);
            } else {
                label.setText("");
            }
        }

        public void updateRow(Record record) {
            String value = fieldValue(record);

            // Price fields get decimal padding computed from the contract's current price scale
            // before the text is set.
            if (hasPriceRendering()) {
                ColumnDrawHelper.applyDecimalPadding(scaleSupplier, getTextView(), value);
            }

            setText(value);
        }

        public String fieldValue(Record record) {
            return field.recordValue(record);
        }

        public boolean hasBackgroundColoring() {
            return field.supportBackgroundColoring();
        }

        public boolean hasColoring() {
            return field.supportColoring();
        }

        public boolean hasPriceRendering() {
            return field.supportPriceRendering();
        }
    }

    /**
     * Binds one margin field to an existing label/value pair in the margins panel. Either view may
     * be null if the layout lacks its id.
     */
    public class MarginRow {
        public final TextView labelView;
        public final TextView valueView;
        public final ContractDetailsMarketField field;

        /**
         * The last text shown in valueView; measureWidth measures this string.
         */
        public String lastValue;

        public MarginRow(ViewGroup parent, ContractDetailsMarketField field, int labelViewId, int valueViewId) {
            this.field = field;

            labelView = parent.findViewById(labelViewId);
            valueView = parent.findViewById(valueViewId);
        }

        public void setLeftPadding(int leftPadding) {
            // Only the start padding changes; top, end and bottom keep their current values.
            valueView.setPaddingRelative(leftPadding, valueView.getPaddingTop(), valueView.getPaddingEnd(), valueView.getPaddingBottom());
        }

        /**
         * Returns 0 when the view is missing or no non-empty value has been bound yet.
         */
        public float measureWidth() {
            if (valueView != null && StringUtils.isNotEmpty(lastValue)) {
                Paint textPaint = valueView.getPaint();
                return textPaint.measureText(lastValue);
            }
            return 0;
        }

        /**
         * A null record leaves the row unchanged, including the lastValue it used for width
         * measurement.
         */
        public void bindRecord(Record record) {
            if (record == null) {
                return;
            }
            // The label and value are shown or hidden together, based on the field and the record.
            boolean visible = field.visibleInUI(record);
            BaseUIUtil.setVisibleOrGone(labelView, visible);
            BaseUIUtil.setVisibleOrGone(valueView, visible);
            lastValue = field.recordValue(record);
            if (valueView != null) {
                valueView.setText(lastValue);
            }
        }
    }
}
