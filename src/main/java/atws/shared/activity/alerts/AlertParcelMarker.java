package atws.shared.activity.alerts;

/**
 * Empty marker class.
 */
@SuppressWarnings("EmptyClass")
public abstract class AlertParcelMarker {
}
