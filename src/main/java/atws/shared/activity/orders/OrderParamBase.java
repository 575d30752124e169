/*
 * Empty abstract base type with no state or behaviour of its own.
 */
package atws.shared.activity.orders;

public abstract class OrderParamBase {}
