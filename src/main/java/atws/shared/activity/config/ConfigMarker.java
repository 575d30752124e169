/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package atws.shared.activity.config;

public interface ConfigMarker {

}
