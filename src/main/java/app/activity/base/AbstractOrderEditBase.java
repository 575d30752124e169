/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package app.activity.base;

public abstract class AbstractOrderEditBase {
}
