/*
 * Base for columns whose value subclasses compute from an OrderItem; the constructor registers
 * each instance with OrderFields before any subclass constructor body runs.
 */
package orders;

import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;

public abstract class OrderColumnDefinition {

    public final String name;
    public final AlertFieldIds.AlertFieldType field;

    public OrderColumnDefinition(String name, AlertFieldIds.AlertFieldType field) {
        this.name = name;
        this.field = field;

        OrderFields.register(this);
    }

    public abstract PortfolioChild resolveValue(OrderItem oi);
}
