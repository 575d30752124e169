/*
 * Empty abstract base type that declares no members, so subclasses inherit nothing from it.
 */
package app.base;

public abstract class ActionBase {
}
