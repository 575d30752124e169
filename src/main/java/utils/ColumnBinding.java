/*
 * Pairs a column name with an alert field type and passes index and child lookups on to that type;
 * bindTo ignores both fields and only adds the given child to the message.
 */
package utils;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;

public abstract class ColumnBinding {
    public final String name;
    public final AlertFieldIds.AlertFieldType source;

    public ColumnBinding(String name, AlertFieldIds.AlertFieldType source) {
        this.name = name;
        this.source = source;
    }

    public int getIndex() {
        return this.source.getIndex();
    }

    public PortfolioChild findSource(String key) {
        return this.source.findChild(key);
    }

    public void bindTo(FixMessage message, PortfolioChild child) {
        message.addField(child);
    }
}
