/*
 * Marker interface that declares no methods at all.
 */
package control;

public interface ControlMarker {
}
