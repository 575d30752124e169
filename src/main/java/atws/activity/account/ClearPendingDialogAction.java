package atws.activity.account;

/**
 * Event of the portfolio ribbon: the ribbon was shown or hidden.
 */
public final class ClearPendingDialogAction {
}
