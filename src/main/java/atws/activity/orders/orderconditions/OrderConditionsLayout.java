/*
 * Declares OrderConditionsLayout, a final class with no members.
 */
package atws.activity.orders.orderconditions;

public final class OrderConditionsLayout {}
