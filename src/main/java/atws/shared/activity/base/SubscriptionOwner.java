/*
 * Key handling a subscription owner exposes: creating and reading keys, extracting row data,
 * subscribing, unsubscribing and refreshing rows.
 */
package atws.shared.activity.base;

import app.model.ColumnItem;

public interface SubscriptionOwner {
    Object createKey(String model);
    void unsubscribeInternal(Object obj, boolean promptiveOperation);
    Object extractRowData(ColumnItem row);
    void subscribe(Object key, Object data);
    Object key();
    void refreshRow(Object obj);
}
