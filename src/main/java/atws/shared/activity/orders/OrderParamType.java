package atws.shared.activity.orders;

/**
 * Kind of an order parameter (the field an order entry item edits). Order entry hosts are asked
 * for the item of a kind through OrderEntryCallbacks.getOrderItem; no kind is named by the code yet.
 */
public enum OrderParamType {
}
