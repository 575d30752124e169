/*
 * Provides a trades table column and the renderer for its rows. The column requests field 14 only
 * when extended descriptions are enabled, and otherwise asks for Integer.MAX_VALUE in its place.
 * Each bound row shows either a full-width no-data message or the trade's cell container with a
 * secondary description line.
 */
package atws.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FieldIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ScreenMetrics;

import app.logging.StringUtils;

import app.model.ColumnItem;

import app.trades.Trade;

public class TradesAdapter extends TableColumn implements FieldIdsProvider {

    public TradesAdapter(String[] language) {
        super(100, 16, R.id.column_0, language);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {ConfigStorage.instance.showExtendedDescription() ? 14 : Integer.MAX_VALUE};
    }

    public static class RowViewHolder extends ColumnRenderer {

        public final View cellContainer;
        public final TextView descriptionView;
        public final TextView noDataView;
        public final View itemView;

        public RowViewHolder(View itemView) {
            super(itemView);
            cellContainer = itemView.findViewById(R.id.cell_container);
            descriptionView = itemView.findViewById(R.id.DESCRIPTION);
            noDataView = itemView.findViewById(R.id.no_data);
            this.itemView = itemView;
        }

        @Override
        public void bindData(ColumnItem item) {
            if (item instanceof TradesTableRow) {
                final TradesTableRow row = (TradesTableRow) item;
                final boolean isDataRow = row.isDataRow();

                if (!isDataRow) {
                    // A row that is not a data row is expected to be a NoDataRow, since it is cast
                    // without a check.
                    final TradesTableRow.NoDataRow noDataRow = (TradesTableRow.NoDataRow) item;
                    final String textNoData = noDataRow.getText();
                    noDataView.setText(textNoData);
                    // The message view is widened to the full screen width, which is measured from
                    // the cell container's context.
                    noDataView.getLayoutParams().width = ScreenMetrics.getWidth(cellContainer.getContext());
                    descriptionView.setVisibility(View.GONE);

                    // Only a row with index 0 is centered, and others start-aligned. NoDataRow
                    // sets its index to 0 in its constructor, so it is centered unless the public
                    // field is changed.
                    final int gravity = noDataRow.getRowIndex() == 0 ? Gravity.CENTER : Gravity.START;
                    noDataView.setGravity(gravity);
                } else {
                    final Trade tradeRow = row.getTrade();
                    // The settlement currency is the primary description. With extended
                    // descriptions on, an empty one falls back to the trade currency, and an empty
                    // result hides the line.
                    String description = tradeRow != null ? tradeRow.getSettlementCurrency() : null;

                    if (StringUtils.isEmpty(description) && ConfigStorage.instance.showExtendedDescription()) {
                        description = tradeRow.getCurrency();
                    }
                    descriptionView.setVisibility(StringUtils.isNotEmpty(description) ? View.VISIBLE : View.GONE);
                    descriptionView.setText(description);
                }
                // Visibility and enabled state are set for both kinds of row, so a reused view
                // keeps nothing from the other kind. Rows without data are disabled.
                noDataView.setVisibility(!isDataRow ? View.VISIBLE : View.GONE);
                cellContainer.setVisibility(!isDataRow ? View.GONE : View.VISIBLE);
                itemView.setEnabled(isDataRow);
            }
        }
    }

    @Override
    public ColumnRenderer createCell(View rowView) {
        return new RowViewHolder(rowView);
    }
}
