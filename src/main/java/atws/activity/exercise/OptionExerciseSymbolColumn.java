/*
 * Symbol column for the option exercise table, identified as "oe.sy", with a width read from
 * resources once when the class loads and its own cell layout. Its cells are rendered by
 * ContractDetailsColumn.PositionRowHolder.
 */
package atws.activity.exercise;

import android.view.View;

import resources.ResourceUtils;

import atws.activity.portfolio.ContractDetailsColumn;
import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;

public class OptionExerciseSymbolColumn extends ContractDetailsColumn {
    public static final int SYMBOL_WIDTH = ResourceUtils.getInteger(R.integer.option_exercise_symbol_width_port);

    public OptionExerciseSymbolColumn() {
        super("oe.sy", SYMBOL_WIDTH, R.layout.table_header_cell, R.layout.option_exercise_contract);
    }

    public OptionExerciseSymbolColumn(String columnId, int defaultWidth, int headerLayoutId, int drawableLayoutId) {
        super(columnId, defaultWidth, headerLayoutId, drawableLayoutId);
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new ContractDetailsColumn.PositionRowHolder(view);
    }
}
