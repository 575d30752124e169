/*
 * Declares an empty abstract class that has no members and no behavior.
 */
package app.orders.base;

public abstract class AbstractOrderBase { }
