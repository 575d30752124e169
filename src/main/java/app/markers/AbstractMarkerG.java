/*
 * Empty abstract class with no members; only its type is declared.
 */
package app.markers;

public abstract class AbstractMarkerG {

}
