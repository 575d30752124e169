/*
 * Left-aligned trades column headed INSTRUMENT that puts the row payload in the SYMBOL view of a
 * layout that also holds an ADD_INFO view. It is tied to field ids 1, 15, 16 and 19, and
 * createCell builds a SymbolViewHolder that fills the extra view.
 */
package atws.activity.trades;

import resources.StringResources;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;

import align.Alignment;

public class SymbolColumn extends TradesColumn {
    public static final int columnWeight = StringResources.getInt(R.integer.trade_symbol_column_weight);

    public SymbolColumn() {
        super("t.sy", columnWeight, 3, StringResources.getString(R.string.INSTRUMENT));
        setLayoutRes(R.layout.contract_and_addinfo_trades_new);
        setTextViewId(R.id.SYMBOL);
        setAlignment(Alignment.LEFT);
    }

    @Override
    public String getCellText(TradesTableRow row) {
        final String payload = row.getPayload();
        // A null payload gives null cell text.
        return payload != null ? payload.toString() : null;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{1, 15, 16, 19};
    }

    @Override
    public ColumnRenderer createCell(View rowView) {
        int index = getColumnIndex();
        TextView addInfoView = rowView.findViewById(R.id.ADD_INFO);
        return new SymbolViewHolder(this, rowView, index, getColumnWeight(), addInfoView);
    }
}
