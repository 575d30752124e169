package portfolio.columns;

import android.view.View;

import app.model.ColumnItem;
import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.xml.tags.AlertFieldIds;

import atws.shared.util.BaseUIUtil;

import control.Record;

import portfolio.Position;

import resources.StringResources;

/**
 * The daily P&L of each position, for users allowed to see the P&L of contracts (otherwise the
 * portfolio shows the unrealized P&L column). Coloured by the sign of the value.
 */
public class PortfolioPnlColumn extends PortfolioColumn {

    public static final int TITLE_ID = StringResources.getColor(ColorRes.default_column);
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.default_summary_column);

    public PortfolioPnlColumn(String id, int titleId) {
        super(id, titleId, ViewIds.value_cell, new String[] {StringResources.getString(StringIds.daily_pnl_label)});
    }

    @Override
    public CellHolder createHolder(View root) {
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {
            @Override
            public String getText(Position position) {
                String value = PortfolioPnlColumn.this.formatValue(position);
                BaseUIUtil.setContentDescriptionByMode(root, value, "PORTFOLIO_PNL_COLUMN");
                return value;
            }

            @Override
            public int getTextColor(ColumnItem item) {
                return BaseUIUtil.getColorByString(getValueText(item), getContext());
            }
        };
    }

    /** The daily P&L of the record that the position was resolved to, when it has one. */
    @Override
    public String getDisplayValue(Position source) {
        Record record = source.getResolvedRecord();
        return record != null ? record.getDailyPnl() : null;
    }

    @Override
    public String getRecordValue(Record source) {
        return source.getDailyPnl();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {AlertFieldIds.DAILY_PNL.getTag()};
    }

    public static atws.shared.ui.table.TableColumn createPortfolioColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new PortfolioPnlColumn("p.pnl", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createPartitionColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new PortfolioPnlColumn("pp.pnl", PP_TITLE_ID));
    }
}
