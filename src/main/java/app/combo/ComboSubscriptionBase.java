/*
 * Abstract type with no members, giving subclasses only a shared supertype.
 */
package app.combo;

public abstract class ComboSubscriptionBase {
}
