/*
 * Handles page changes for the impact portfolio container. It requires no pages, and on each
 * selection it asks a LaunchpadFabActivity host to update its FAB visibility; with any other host
 * it only logs a warning.
 */
package atws.impact.portfolio;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.LaunchpadFabActivity;
import atws.activity.portfolio.BasePortfolioContainerFragment;

import java.util.Collections;
import java.util.List;

public class PageChangeCallback extends BasePortfolioContainerFragment.PageChangeListener {

  private final ImpactPortfolioContainerFragment fragment;

  public PageChangeCallback(ImpactPortfolioContainerFragment fragment) {
    // The qualified super call binds this inner-class listener to the given fragment as its
    // enclosing instance.
    fragment.super();
    this.fragment = fragment;
  }

  @Override
  public List getRequiredPages() {
    // An empty list, so this callback requires no pages.
    return Collections.emptyList();
  }

  @Override
  public void onPageSelected(int position) {
    super.onPageSelected(position);
    FragmentActivity activity = fragment.getActivity();
    if (activity instanceof LaunchpadFabActivity) {
      ((LaunchpadFabActivity) activity).updateFabVisibility();
    } else {
      fragment.getLog().warning("It looks like we started using ImpactPortfolioContainerFragment in a not TradeLaunchpadActivity as well.");
    }
  }
}
