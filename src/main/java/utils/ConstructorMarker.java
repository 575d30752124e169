/*
 * Empty marker type; the constructors that take it ignore it, and callers pass null.
 */
package utils;

public abstract class ConstructorMarker {
}
