/*
 * Defines the portfolio table column for position size, with its own layout type. Its cell holder
 * finds the option-exercise indicator once per root view. On each bind it sets the indicator's
 * visibility from a row label: child rows use the position label of their record, and other rows
 * use their display side. Cells are sortable but neither clickable nor collapsible, text colour
 * follows the value text, and the requested market-data fields depend on whether the auth store is
 * enabled when asked.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtil;

import control.Control;
import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import portfolio.Position;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class PositionColumn extends PortfolioColumn {

    public static final int TITLE_ID = StringResources.getColor(ColorRes.position_column);
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.position_summary_column);

    public PositionColumn(String id, int titleId) {
        super(id,
                titleId,
                ViewIds.position_cell,
                new String[] {StringResources.getString(StringIds.position_header)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.position_title);
    }

    @Override
    public CellHolder createHolder(View root) {
        // Looked up before the holder is created and captured by it, so every bind reuses the same
        // view.
        final View exerciseView = root.findViewById(ViewIds.option_exercise_indicator);
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {

            @Override
            public String getText(Position rowObject) {
                String value = PositionColumn.this.formatValue(rowObject);
                BaseUIUtil.setContentDescriptionByMode(root, value, "POSITION_COLUMN");
                return value;
            }
            
            public final String getLabel(Position rowObject) {
                String label;
                if (rowObject.isChild()) {
                    Record r = rowObject.getRecord10();
                    // A child row without a record gets an empty label rather than null.
                    label = r != null ? r.getPositionLabel() : "";
                } else {
                    label = rowObject.getDisplaySide();
                }
                return label;
            }

            @Override
            public void bind(int row, ColumnItem item) {
                // The base bind runs first; then the label of the row's position drives the
                // indicator.
                super.bind(row, item);
                String oeLabel = getLabel(PortfolioColumn.getPositionOf(item));
                OptionExerciseUtil.updateVisibility(exerciseView, oeLabel);
            }

            @Override
            public boolean isSortable() {
                return true;
            }

            @Override
            public int getTextColor(ColumnItem item) {
                // The colour is chosen from the displayed string, not from a numeric value.
                return BaseUIUtil.getColorByString(getValueText(item), getContext());
            }

            @Override
            public boolean isClickable() {
                return false;
            }

            @Override
            public boolean isCollapsible() {
                return false;
            }
        };
    }

    @Override
    public String getDisplayValue(Position source) {
        return source.getValueText();
    }

    @Override
    public String getRecordValue(Record source) {
        return source.getSymbolValue();
    }


    @Override
    public Integer[] getFieldIds() {
        // Checked on each call, so the field list follows the auth store's current state: two
        // fields when enabled, one otherwise.
        return Control.getInstance().getAuthStore().isEnabled()
                ? new Integer[] {MarketDataField.tag45, MarketDataField.tag78}
                : new Integer[] {MarketDataField.tag45};
    }

    public static atws.shared.ui.table.TableColumn createColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new PositionColumn("p.pos", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createSummaryColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new PositionColumn("pp.pos", PP_TITLE_ID));
    }

    @Override
    public int getTypeId() {
        return LayoutIds.position_column;
    }
}
