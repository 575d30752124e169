/*
 * Empty abstract class with no fields, methods or constructors declared.
 */
package utils;

public abstract class MarkerBase {
}
