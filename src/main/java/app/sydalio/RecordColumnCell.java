/*
 * Column item that pairs a web-app column with a record and supplies column names from that
 * record.
 */
package app.sydalio;

import app.model.ColumnItem;
import app.nav.ColumnNameProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.sydalio.WebAppColumn;
import control.Record;

public class RecordColumnCell extends ColumnItem implements ColumnNameProvider {
    public final Record m_r;
    public final WebAppColumn m_col;

    public RecordColumnCell(WebAppColumn col, Record r) {
        this.m_col = col;
        this.m_r = r;
    }

    public WebAppColumn getColumn() {
        return this.m_col;
    }

    @Override
    public String getColumnName(int index, TableColumn context) {
        // The index is passed to the record's getAskValue and the context is ignored. Without a
        // record, every name is null.
        return this.m_r != null ? this.m_r.getAskValue(index) : null;
    }
}
