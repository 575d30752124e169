/*
 * Unrealized P&L column with a full-portfolio and a partition factory, which differ in id, width
 * and the TableColumn default helper used. Cells are ValueHolders that use an override colour when
 * one is set, and otherwise colour by the shown text. The cell value is the record's unrealized
 * PnL for child positions and the symbol key for others.
 */
package atws.activity.portfolio;

import app.impact.icons.MarketDataField;

import resources.StringResources;

import android.view.View;

import align.Alignment;
import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FieldIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.model.ColumnItem;

import portfolio.Position;

import portfoliocolumns.ValueColumn;

/**
 * Column that displays unrealized PnL field
 */
public class UnrealizedPnlColumn extends TableColumn implements FieldIdsProvider {
    /**
     * Both widths are read from integer resources at class load.
     */
    public static final int PORTFOLIO_UPNL_WIDTH = StringResources.getInteger( R.integer.portfolio_upnl_width_port);
    public static final int PARTITION_UPNL_WIDTH = StringResources.getInteger( R.integer.partition_portfolio_upnl_width_port);

    public UnrealizedPnlColumn(String id, int width) {
        super(
                id,
                width,
                5,
                R.id.COLUMN_6,
                new String[]{StringResources.getString(R.string.UNRLEALIZED_P_L)}
        );
    }

    public static TableColumn createPortfolio() {
        return TableColumn.withDefaults(new UnrealizedPnlColumn("p.unr.pnl", PORTFOLIO_UPNL_WIDTH), Alignment.END);
    }

    public static TableColumn createPartition() {
        return TableColumn.withSortDefaults(new UnrealizedPnlColumn("pp.unr.pnl", PARTITION_UPNL_WIDTH), Alignment.END);
    }

    @Override
    public String getDisplayText() {
        return StringResources.getString(R.string.UNRLZ);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{ MarketDataField.tag47 };
    }

    @Override
    public String getTitle() {
        return StringResources.getString(R.string.UNRLEALIZED_P_L);
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new ValueColumn.ValueHolder(view, getViewId(), getWidth()) {
            // Integer.MAX_VALUE means no override color is set
            @Override public int getValueColor(ColumnItem columnItem) {
                int color = super.getOverrideColor(columnItem);
                if (color == Integer.MAX_VALUE) {
                    // With no override, the colour is derived from the displayed text itself.
                    color = BaseUIUtil.getColorByString(getText(columnItem), super.getContext());
                }
                return color;
            }

            @Override public int getDisplayColor(ColumnItem columnItem, int defaultText) {
                int color = super.getOverrideColor(columnItem);
                // With no override, the display colour is the base holder's choice for the default
                // text.
                return color == Integer.MAX_VALUE ? super.getDisplayColor(columnItem, defaultText) : color;
            }

            @Override public String getValue(Position position) {
                if (position.isChild()) {
                    // A child position with no record shows an empty string. A non-child position
                    // shows its symbol key instead of a PnL value.
                    Record record = position.getRecord10();
                    return record != null ? record.getUnrealizedPnl() : "";
                } else {
                    return position.getSymbolKey();
                }
            }
        };
    }
}
