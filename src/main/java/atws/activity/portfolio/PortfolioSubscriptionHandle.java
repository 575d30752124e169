/*
 * Exposes a portfolio subscription's settings state, its owning page model and a refresh trigger.
 */
package atws.activity.portfolio;

public interface PortfolioSubscriptionHandle {
  public atws.shared.activity.base.StateBoundSubscription.ProgressDialogState getPortfolioSettings();

  public atws.shared.activity.base.SubscriptionOwner getPageModel();

  public void refresh();
}
