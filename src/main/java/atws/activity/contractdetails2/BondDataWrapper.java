/*
 * Builds name/value rows or icon rows for a list of bond data fields and splits them across one or
 * two column containers found in the root view, keeping one binding per row. updateValues pushes a
 * record into every binding, which shows or hides its row. hasTrueValue checks whether any field's
 * raw value reads as true. Rows start hidden, so nothing shows until the first update.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.quoteinfo.ui.ValueCell;

import app.logging.StringUtils;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BondDataWrapper {

    public enum DataType {
        VALUE_TYPE,
        BOOLEAN_TYPE
    }

    /**
     * Holds the first column and, when the layout has one, the second; the row split below relies
     * on there being one or two entries.
     */
    public final List columns = new ArrayList();
    /**
     * Row bindings in the same order as visibleRows.
     */
    public final ArrayList bindings = new ArrayList();

    public BondDataWrapper(Activity activity, View rootView, List visibleRows, DataType dataType) {

        columns.add(rootView.findViewById(R.id.bond_data_column1));
        ViewGroup secondColumn = rootView.findViewById(R.id.bond_data_column2);
        if (secondColumn != null) {
            columns.add(secondColumn);
        }

        // clear column containers
        for (ViewGroup column : (List<ViewGroup>) columns) {
            column.removeAllViews();
        }

        for (int i = 0; i < visibleRows.size(); i++) {
            BondDataField field = (BondDataField) visibleRows.get(i);
            ViewGroup column;
            // Floating-point division puts the extra row in the first column. With 5 rows and 2
            // columns, 5/2 = 2.5, so rows 0 to 2 go to the first column and rows 3 to 4 to the
            // last. With one column, every row lands in it.
            if (i < (double) visibleRows.size() / columns.size()) {
                column = (ViewGroup) columns.get(0);
            } else {
                column = (ViewGroup) columns.get(columns.size() - 1);
            }
            // Inflated without attaching so that the row is added to the chosen column exactly
            // once, just below.
            View row = activity.getLayoutInflater().inflate(
                    dataType == DataType.VALUE_TYPE
                            ? R.layout.bond_data_name_value
                            : R.layout.contract_details_pic_value,
                    column, false);
            column.addView(row);

            RowBinding binding = dataType == DataType.VALUE_TYPE
                    ? new NameValueRow(row, field)
                    : new BooleanRow(row, field);
            bindings.add(binding);
        }
    }

    public void updateValues(Record r) {
        for (Iterator iterator = bindings.iterator(); iterator.hasNext(); ) {
            RowBinding binding = (RowBinding) iterator.next();
            binding.update(r);
        }
    }

    public boolean hasTrueValue(Record r) {
        for (Iterator iterator = bindings.iterator(); iterator.hasNext(); ) {
            RowBinding binding = (RowBinding) iterator.next();
            // The scan stops at the first binding whose value parses as true. Boolean.parseBoolean
            // treats null and anything other than a case-insensitive true as false, and an empty
            // binding list gives false.
            if (Boolean.parseBoolean(binding.getValue(r))) {
                return true;
            }
        }
        return false;
    }

    public interface RowBinding {
        void update(Record record);
        String getValue(Record record);
    }

    public static class NameValueRow extends ValueCell implements RowBinding {
        public final BondDataField field;
        public final View rowView;

        public NameValueRow(View view, BondDataField field) {
            super(view, R.id.value, PrivacyDisplayMode.NORMAL);
            rowView = view;
            this.field = field;
            TextView label = BaseUIUtil.findTextViewById(getView(), R.id.label);
            int id = field.labelResourceId();
            // A non-positive resource id clears the label instead of passing an invalid id to
            // setText.
            if (id > 0) {
                label.setText(id);
            } else {
                label.setText("");
            }
            view.setVisibility(View.GONE);
        }

        @Override
        public void update(Record r) {
            CharSequence value = field.displayValue(r);
            setText(value);
            // Rows with an empty display value stay hidden.
            BaseUIUtil.setVisibleOrGone(rowView, !StringUtils.isEmpty(value));
        }

        @Override
        public String getValue(Record r) {
            return field.value(r);
        }
    }

    public static class BooleanRow implements RowBinding {
        public final BondDataField field;
        public final View rowView;

        public BooleanRow(View v, BondDataField f) {
            rowView = v;
            field = f;
            TextView label = BaseUIUtil.findTextViewById(v, R.id.label);
            int id = f.labelResourceId();
            if (id > 0) {
                label.setText(id);
            } else {
                label.setText("");
            }
            ImageView image = (ImageView) v.findViewById(R.id.icon);
            int iconId = f.imgResourceId();
            if (iconId > 0) {
                image.setImageResource(iconId);
            }
            v.setVisibility(View.GONE);
        }

        @Override
        public void update(Record r) {
            String value = getValue(r);
            // The row and its icon show only when the field's value parses as true.
            BaseUIUtil.setVisibleOrGone(rowView, Boolean.parseBoolean(value));
        }

        @Override
        public String getValue(Record r) {
            // Without bond data on the record the value is null, which hides the row in update and
            // counts as false in hasTrueValue.
            return r.getBondData() != null ? field.value(r) : null;
        }
    }
}
