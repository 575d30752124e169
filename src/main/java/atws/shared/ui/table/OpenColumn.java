/*
 * Table column that shows a record's open value under the open label. Its cell binds the row, then
 * pads the text to align decimals using the indexed item, and sets the view's content description
 * while producing the value text.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;
import align.Alignment;
import localization.Labels;
import app.impact.icons.MarketDataField;
import app.model.ColumnItem;
import app.resources.StringIds;
import app.resources.ViewIds;

import control.MarketDataEntry;
import control.Record;

public class OpenColumn extends BaseColumn2 {
	public OpenColumn( int minWidth ) {
		// The fifth argument is the cell view id; the localized open label is its only header
		// title.
		super("q.open", minWidth, 5, ViewIds.openColumn, new String[] { Labels.getString(StringIds.open) } );
	}

	@Override
	public Integer[] getSupportedTypes() {
		return new Integer[] {MarketDataField.tag43};
	}

	public static TableColumn createDefault() {
		// DEFAULT_WEIGHT is passed as the minimum width argument.
		return TableColumn.withDefaults(new OpenColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
	}
	
	@Override
	public ColumnRenderer createHolder(final View view) {
		return new TableCellBase(view,getCellViewId(), getWidthPercent()) {
			@Override
			public void bind(ColumnItem rowParam, int retryCount) {
				super.bind(rowParam, retryCount);
				ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(rowParam), getTextView(), getCellText(rowParam));
			}
			@Override
			public String getValueText(MarketDataEntry item) {
				final String value = getRowValue(item);
				// Producing the text has a side effect: the content description is updated every
				// time the value is read.
				BaseUIUtil.setContentDescriptionByMode(view, value, "OPEN_COLUMN");
				return value;
			}
		};
	}
	
	@Override
	public String getRowValue(MarketDataEntry item) {
		// The cast requires every item given to this column to be a Record.
		return ((Record) item).getOpenValue();
	}
}
