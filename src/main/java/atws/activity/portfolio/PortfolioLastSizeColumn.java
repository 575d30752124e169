/*
 * Portfolio table column for "last size". Its two factories differ in tag, width and the default
 * setup they apply. Each cell shows getCellText for its position and stores the same text as a
 * view tag. Position rows take their value from the order id text and market-data records from the
 * last size, and LAST_SIZE is the only market data field the column supports.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import atws.shared.ui.table.TableColumn;

import control.Record;

import app.impact.icons.MarketDataField;

import portfolio.Position;

import resources.AndroidResources;

public class PortfolioLastSizeColumn extends columns.TableColumn {

    /**
     * Both widths are read from integer resources when the class loads.
     */
    public static final int LAST_SIZE_WIDTH = AndroidResources.getInteger(R.integer.portfolio_last_size_width);
    public static final int PARTITION_LAST_SIZE_WIDTH = AndroidResources.getInteger(R.integer.partition_portfolio_last_size_width_port);

    public PortfolioLastSizeColumn(String tag, int minWidth) {
        // The column header uses the LAST_SIZE string, while getTitle returns the shorter LAST_SZ
        // string.
        super(tag, minWidth, R.id.COLUMN_6, new String[]{AndroidResources.getString(R.string.LAST_SIZE)});
    }

    public static TableColumn createLastSizeColumn() {
        return TableColumn.initDefaults(new PortfolioLastSizeColumn("p.lst.sz", LAST_SIZE_WIDTH));
    }

    public static TableColumn createPartitionLastSizeColumn() {
        return TableColumn.initSortDefaults(new PortfolioLastSizeColumn("pp.lst.sz", PARTITION_LAST_SIZE_WIDTH));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.LAST_SZ);
    }

    @Override
    public CellView createViewHolder(View view) {
        return new CellView(view, getColumnId(), getAlignment()) {
            @Override
            public String formatValue(Position p) {
                String text = PortfolioLastSizeColumn.this.getCellText(p);
                // The cell's view is tagged with the shown text under "LAST_SIZE_COLUMN", and the
                // text is returned for display.
                BaseUIUtil.setViewTag(view, text, "LAST_SIZE_COLUMN");
                return text;
            }
        };
    }

    @Override
    public String getPositionValue(Position position) {
        // For positions the cell shows getOrderIdText, not a market-data value.
        return position.getOrderIdText();
    }

    @Override
    public Integer[] getSupportedTypes() {
        return new Integer[]{MarketDataField.LAST_SIZE};
    }

    @Override
    public String getRecordValue(Record rec) {
        return rec.getLastSize();
    }
}
