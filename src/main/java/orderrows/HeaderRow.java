package orderrows;

import android.view.View;
import android.widget.TextView;

import app.contractdetails.jaltavio.DelegatingSubscription;
import app.model.ColumnItem;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;

import control.Record;

import resources.StringResources;

/**
 * The one column of the row that closes a shortened contract-details order list: it offers all
 * orders and trades of the contract. The row draws on its whole view.
 */
public class HeaderRow extends TableColumn {

    @Override
    public ColumnRenderer createCell(View row) {
        return new HeaderCellHolder(row);
    }

    public static class HeaderCellHolder extends ColumnRenderer {
        private final TextView textView;

        public HeaderCellHolder(View row) {
            super(row);
            textView = row.findViewById(R.id.header_row_text);
        }

        /**
         * For example "All orders trades: AAPL" for the contract of the row.
         */
        @Override
        public void bindData(ColumnItem data) {
            if (textView == null) {
                return;
            }
            String text = StringResources.getString(R.string.ALL_ORDERS_TRADES);
            if (data instanceof DelegatingSubscription) {
                Record record = ((DelegatingSubscription) data).getRecord();
                String symbol = record != null ? record.getSymbol() : null;
                if (symbol != null && !symbol.isEmpty()) {
                    text = text + ": " + symbol;
                }
            }
            textView.setText(text);
        }
    }
}
