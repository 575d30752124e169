/*
 * An empty abstract base type with no fields or methods.
 */
package app.webdata;

public abstract class BaseMarker {
}
