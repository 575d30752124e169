/*
 * Column binding that registers itself with OrderFieldRegistry, keyed by its index, when
 * constructed.
 */
package orders;

import app.xml.tags.AlertFieldIds;
import utils.ColumnBinding;

public class OrderField extends ColumnBinding{
    public OrderField(String description, AlertFieldIds.AlertFieldType tag) {
        super(description, tag);
        OrderFieldRegistry.register(this);
    }
}
