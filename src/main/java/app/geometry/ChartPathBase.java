/*
 * Empty abstract base type that gives its subclasses no state or behaviour.
 */
package app.geometry;

public abstract  class ChartPathBase {
}
