/*
 * Empty marker interface that declares no methods; implementing it adds nothing but the type.
 */
package atws.activity.base;

public interface ActionMarker {
}
