/*
 * Pairs a column name with an alert field type, registers itself in OrderColumns when constructed,
 * and parses raw strings into field values through that type.
 */
package orders;

import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;

public class OrderColumn {
    public final String name;
    public final AlertFieldIds.AlertFieldType fieldDef;

    public OrderColumn(String n, AlertFieldIds.AlertFieldType f) {
        name = n;
        fieldDef = f;
        OrderColumns.addColumn(this);
    }

    public int getFieldId() {
        return fieldDef.getId();
    }

    public PortfolioChild createValue(String v) {
        return fieldDef.parse(v);
    }
}
