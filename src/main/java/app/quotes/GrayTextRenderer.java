/*
 * A table column tied to the company_name view of each row. For a QuotesTableRow, it writes the
 * record's company name, or the contract description when the name is empty.
 */
package app.quotes;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.logging.StringUtils;
import app.model.ColumnItem;
import app.quotes2.QuotesTableRow;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;

import control.Record;

/**
 * The grey line under a watchlist row: the company name of the row's contract, or its contract
 * description when it has no company.
 */
public class GrayTextRenderer extends TableColumn {

    public GrayTextRenderer() {
        super("q.desc", 0, Gravity.START, R.id.company_name, "");
    }

    @Override
    public ColumnRenderer createCell(View row) {
        // A null row, or a row without that view, gives a renderer whose bindData returns at once,
        // because the instanceof check fails on null.
        final View view = row != null ? row.findViewById(R.id.company_name) : null;
        return new ColumnRenderer(view) {
            @Override
            public void bindData(ColumnItem data) {
                if (!(view instanceof TextView)) {
                    return;
                }
                Record record = data instanceof QuotesTableRow ? ((QuotesTableRow) data).getRecord() : null;
                // Data that is not a QuotesTableRow, or has no record, sets an empty text and so
                // clears what a reused row showed.
                String text = record == null ? "" : StringUtils.isNotEmpty(record.getCompanyName()) ? record.getCompanyName() : record.getContractDescription();
                ((TextView) view).setText(StringUtils.notNull(text));
            }
        };
    }
}
