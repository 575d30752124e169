/*
 * Defines the position column in a compact form and an rp form. Its field list always includes one
 * position field and adds others according to auth store flags, rebuilt on each call.
 * createCellView looks up the maintenance indicator, exercise button and tap area in the row view
 * and builds a PositionCell. Each getValueText call reads the position text and visibility from
 * the record and passes them to applyVisibility. In the compact form that call shows or hides the
 * indicator, text and exercise button and toggles the tap area's clickability. A tap opens option
 * exercise for the current item while the button is visible.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtil;

import align.Alignment;

import control.Control;
import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;
import app.model.OrderRow;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

import java.util.ArrayList;
import java.util.List;

public class PositionColumn extends BaseColumn2 {

    /**
     * Set only by the no-argument constructor; selects the compact cell, which also drives
     * indicator and exercise button visibility.
     */
    public boolean m_compact;

    public static TableColumn createPositionColumn() {
        final String columnName = "rp.pos";
        final TableColumn tc = new PositionColumn(columnName, StringResources.getInteger(ColorRes.rpPositionWidth), 5);
        tc.setExtraFlags(ViewIds.rpColumnText);
        tc.setState(LayoutIds.rpCell);
        tc.setColorRule(Alignment.DEFAULT);
        return tc;
    }

    public PositionColumn() {
        // The compact form uses Integer.MAX_VALUE as its width and 1 as its alignment.
        this("no", Integer.MAX_VALUE, 1);
        m_compact = true;
    }

    public PositionColumn(final String columnName, final int width, final int alignment) {
        super(columnName, width, alignment, ViewIds.positionColumnText, new String[]{StringResources.getString(StringIds.position)});
    }

    @Override
    public Integer[] getFieldIds() {
        // Rebuilt on each call, so a change in the auth store flags shows up in the next call.
        final List<Integer> fields = new ArrayList<>();
        fields.add(MarketDataField.tag45);
        if (Control.getInstance().getAuthStore().isPositionPercentEnabled()) {
            fields.add(MarketDataField.tag78);
        }
        if (Control.getInstance().getAuthStore().isPositionOverrideEnabled()) {
            fields.add(MarketDataField.tag186);
        }
        if (Control.getInstance().getAuthStore().isPositionOverrideEnabled()) {
            fields.add(MarketDataField.tag224);
        }
        // Copies the list into an array sized to its contents, between one and four entries.
        Integer[] fieldsArr = new Integer[fields.size()];
        fields.toArray(fieldsArr);
        return fieldsArr;
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        final View positionMaintenanceIndicator = view.findViewById(ViewIds.positionIndicator);
        final View positionExerciseButton = view.findViewById(ViewIds.exerciseButton);
        final View positionExerciseButtonTapArea = view.findViewById(ViewIds.exerciseTapArea);

        // The compact cell uses the position text view and extends applyVisibility; the rp cell
        // uses the rp text view and keeps the empty applyVisibility, so it never changes the
        // indicator or button.
        final TableCellBase cell = m_compact
                ? new PositionCell(view, ViewIds.positionColumnText, positionExerciseButton, positionExerciseButtonTapArea) {
                    @Override
                    public void applyVisibility(final int accessFlag, final String exerciseFlag) {
                        super.applyVisibility(accessFlag, exerciseFlag);
                        positionMaintenanceIndicator.setVisibility(accessFlag);
                        getTextView().setVisibility(accessFlag);
                        updateLabelVisibility(accessFlag, exerciseFlag);
                    }
                }
                : new PositionCell(view, ViewIds.rpColumnText, positionExerciseButton, positionExerciseButtonTapArea);

        // The listener is set only when the layout has an exercise button, and the tap area is
        // then dereferenced without a check, so it must be present too.
        if (positionExerciseButton != null) {
            positionExerciseButtonTapArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ColumnItem item = cell.getCurrentItem();
                    // Acts only while the button is visible and the cell has a current item.
                    if (positionExerciseButton.getVisibility() == View.VISIBLE && item != null) {
                        OptionExerciseUtil.openOptionExercise(BaseColumn2.recordOf(item));
                    }
                }
            });
            // Starts unclickable; updateLabelVisibility makes it clickable only when
            // OptionExerciseUtil reports the button as visible.
            positionExerciseButtonTapArea.setClickable(false);
        }

        return cell;
    }

    public class PositionCell extends TableCellBase {
        public final View labelView;
        public final View clickView;

        public PositionCell(final View view, final int columnId, final View labelView, final View clickView) {
            super(view, columnId, PositionColumn.this.getWidthPercent());
            this.labelView = labelView;
            this.clickView = clickView;
        }

        @Override
        public boolean isHighlighted(OrderRow row) {
            // Always true for position cells, whereas the base returns row.isCombo();
            // getCellAlignment passes this result on.
            return true;
        }

        @Override
        public String getValueText(final MarketDataEntry record) {
            final Record r = (Record) record;
            final String value = r.getPositionText();
            BaseUIUtil.setContentDescriptionByMode(getTextView(), value, "POS_COLUMN");
            // Visibility is applied while fetching text, so every text refresh also refreshes the
            // indicator and exercise button.
            applyVisibility(r.isPositionVisible()
                            ? View.VISIBLE
                            : View.GONE,
                    r.getExerciseInfo());
            return value;
        }

        /**
         * Empty hook, overridden only by the compact cell.
         */
        public void applyVisibility(final int accessFlag, final String exerciseFlag) {
        }

        /**
         * If the access flag is not VISIBLE the label is hidden and the tap area made unclickable;
         * otherwise OptionExerciseUtil sets the label's visibility from the exercise flag, and its
         * result sets clickability.
         */
        public void updateLabelVisibility(final int accessFlag, final String exerciseFlag) {
            if (labelView != null) {
                boolean visible = false;
                if (accessFlag == View.VISIBLE) {
                    visible = OptionExerciseUtil.updateVisibility(labelView, exerciseFlag);
                } else {
                    labelView.setVisibility(View.GONE);
                }
                clickView.setClickable(visible);
            } else {
                clickView.setClickable(false);
            }
        }

        @Override
        public void bindValue(ColumnItem item) {
            // Selectable items skip binding and instead hide the indicator, text and exercise
            // button in the compact form.
            if (item.isSelectable()) {
                applyVisibility(View.GONE, "");
            } else {
                super.bindValue(item);
            }
        }

        @Override
        public boolean isCollapsible() {
            return false;
        }

        @Override
        public boolean isExpandable() {
            return false;
        }
    }
}
