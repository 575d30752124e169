package atws.shared.app;

// Marker type passed to the dialogs' delegating constructors.
public abstract class ConstructorMarker {
}
