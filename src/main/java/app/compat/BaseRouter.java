/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package app.compat;

public abstract class BaseRouter {
}
