package atws.shared.activity.base;

/**
 * What a subscription keeps for the screen it serves, also while no screen is bound: the state the
 * screen draws from. A subscription makes it once (BaseOrderSubscription.createUiHolder).
 */
public interface UiHolder {
}
