package atws.activity.account;

/**
 * Event of the portfolio ribbon: the metrics drop-down was opened or closed.
 */
public final class ToggleDropDownEvent {
}
