/*
 * Two yes-or-no queries: whether order entry is read-only and whether it has pending changes.
 */
package atws.shared.activity.orders;

public interface OrderEntryFlags {
    boolean isReadOnly();

    boolean hasPendingChanges();
}
