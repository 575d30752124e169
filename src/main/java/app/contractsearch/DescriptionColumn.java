/*
 * Table column that shows a position's description text in a cell that can be switched off. The
 * column requests field tag17. When it creates a cell, the description is enabled if the
 * constructor flag is set or ConfigStorage reports it enabled. On bind, the cell hides its text
 * view when the description is disabled. In applyTextStyle it shows the trimmed description only
 * when enabled and non-empty.
 */
package app.contractsearch;

import android.view.View;
import android.widget.TextView;

import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import app.model.ColumnItem;
import app.model.OrderRow;

import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.BaseColumn;
import atws.shared.ui.table.ColoredColumnBase;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FieldIdsProvider;
import atws.shared.util.BaseUIUtil;

public class DescriptionColumn extends BaseColumn implements FieldIdsProvider {
	final public boolean showDescription;

	public DescriptionColumn(boolean showDescription) {
		this.showDescription = showDescription;
	}

	/**
	 * Defaults to false, which leaves the choice to the ConfigStorage setting.
	 */
	public DescriptionColumn() {
		this(false);
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.tag17};
	}

	@Override
	public ColumnRenderer createCell(View v) {
		return new DescriptionCell(v, showDescription || ConfigStorage.instance.isEnabled());
	}

	public static class DescriptionCell extends ColoredColumnBase.ColoredCellBase {
		final public boolean descriptionEnabled;

		public DescriptionCell(View view, boolean descriptionEnabled) {
			super(view);
			this.descriptionEnabled = descriptionEnabled;
		}

		@Override
		public void bindValue(ColumnItem item) {
			BaseUIUtil.setVisibleOrGone(getTextView(), descriptionEnabled);
			super.bindValue(item);
		}

		@Override public void setTitle(CharSequence title) { }
		@Override public void setOffset(int offs) { }
		@Override public void applyTextStyle(OrderRow selectedRow) {
			TextView view = getTextView();
			String description = selectedRow.getPosition().getDescription();
			if (!StringUtils.isEmpty(description) && descriptionEnabled) {
				view.setVisibility(View.VISIBLE);
				view.setText(StringUtils.trimmed(description));
			}else {
				// Clearing the text as well as hiding it stops a recycled cell from keeping an
				// earlier row's description.
				view.setVisibility(View.GONE);
				view.setText("");
			}
		}
	}
}
