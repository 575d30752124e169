/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.contracts;

public abstract class AbstractMarker {
}
