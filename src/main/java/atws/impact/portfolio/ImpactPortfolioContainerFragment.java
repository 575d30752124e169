/*
 * Hosts the portfolio pager and its tabs. The nested subscription supplies three tab pages, and
 * the pager adapter supplies each tab's title and description through configureTab. On resume, one
 * account section is created for each toolbar of a BaseActivity host. On refresh and on resource
 * release, those sections have their listeners unregistered and are dropped. A single page-change
 * callback instance is handed to the base class. The feedback title and the restore rule both
 * depend on the currently selected page.
 */
package atws.impact.portfolio;

import impact.ObjectLists;

import tracking.EventTracker;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.portfolio.BasePortfolioContainerFragment;
import atws.activity.portfolio.PortfolioPages;
import atws.app.R;
import atws.shared.account.oe2.Oe2AccountSection;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import portfolio.PositionUtils;

public class ImpactPortfolioContainerFragment extends BasePortfolioContainerFragment<ImpactPortfolioContainerFragment.ContainerSubscription>
    implements RootContainerActivity.RootContainerFragment {

  /**
   * Filled by onResumeGuarded with one account section per toolbar, and emptied by
   * clearToolbarControllers; each entry keeps a registered listener until it is cleared.
   */
  public final List<Oe2AccountSection> toolbarControllers = new ArrayList<>();

  /**
   * Built once together with the fragment and returned by every createPageChangeCallback call, so
   * the base class always receives this same instance.
   */
  public final ViewPager2.OnPageChangeCallback pageChangeCallback3 = new PageChangeCallback(this);

  /**
   * Don't expose any items
   */
  @Override
  public List getMenuItems() {
    return new ArrayList<>();
  }

  @Override
  public ContainerSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
    return new ContainerSubscription(key);
  }

  /**
   * Unregisters each controller's listener before clearing the list, so no dropped section keeps
   * listening. Both onRefreshed and onReleaseResources call this after their base work.
   */
  public final void clearToolbarControllers() {
    for (Oe2AccountSection controller : toolbarControllers) {
      controller.unregisterListener();
    }
    toolbarControllers.clear();
  }

  @Override
  public void onReleaseResources() {
    super.onReleaseResources();
    clearToolbarControllers();
  }

  /**
   * When no pager adapter is available, the tab is left untouched; otherwise the tab's text and
   * accessibility description come from the adapter for the same position.
   */
  public final void configureTab(TabLayout.Tab tab, int position) {
    BasePortfolioContainerFragment.PagerAdapter pagerAdapter = getPagerAdapter();
    if (pagerAdapter != null) {
      tab.setText(pagerAdapter.getPageTitle(position));
      tab.setContentDescription(pagerAdapter.getPageDescription(position));
    }
  }

  @Override
  public void onRefreshed() {
    super.onRefreshed();
    clearToolbarControllers();
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    FragmentActivity activity = getActivity();
    // Only a BaseActivity host exposes toolbars, so any other host adds nothing; each call appends
    // one new section per toolbar.
    if (activity instanceof BaseActivity) {
      final BaseActivity baseActivity = (BaseActivity) activity;
      for (TwsToolbar toolbar : baseActivity.getToolbars()) {
        toolbarControllers.add(new Oe2AccountSection(baseActivity, toolbar));
      }
    }
  }

  @Override
  public void onViewReady(View contentView, Bundle savedInstanceState) throws JSONException {
    super.onViewReady(contentView, savedInstanceState);

    // The parent listener is passed to the event tracker only after the base view setup has
    // finished.
    EventTracker.INSTANCE.track(getParentListener());
  }

  @Override
  public boolean isRestoreAllowedForFragment() {
    // Restoration needs the base class's approval and is refused whenever the impact lens page is
    // selected.
    return super.isRestoreAllowedForFragment() &&
           PortfolioPages.IMPACT_LENS != getSelectedPage();
  }

  @Override
  public ViewPager2.OnPageChangeCallback createPageChangeCallback() {
    return pageChangeCallback3;
  }

  @Override
  public TabLayoutMediator.TabConfigurationStrategy createTabConfigurationStrategy() {
    // Delegates to configureTab, which looks up the pager adapter when each tab is configured
    // rather than when this strategy is created.
    return (tab, position) -> this.configureTab(tab, position);
  }

  @Override
  public String getFeedbackTitle() {
    // Positions, impact lens and financial lens each map to a fixed title; any other page,
    // including null, gives null.
    PortfolioPages portfolioPages = getSelectedPage();
    if (portfolioPages == PortfolioPages.POSITIONS) {
      return "Portfolio";
    } else if (portfolioPages == PortfolioPages.IMPACT_LENS) {
      return "Impact Dashboard";
    } else if (portfolioPages == PortfolioPages.FIN_LENS) {
      return "Financial Lens";
    }
    return null;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.impact_portfolio_container;
  }

  @Override
  public String getSubscriptionName() {
    return "ImpactPortfolioContainerFragment";
  }

  public static class ContainerSubscription extends BasePortfolioContainerFragment.PortfolioSubscription {

    public ContainerSubscription(BaseSubscription.SubscriptionKey key) {
      super(key);
    }

    @Override
    public List getTabPages() {
      // These three tabs appear in this order: trades, orders, options.
      return ObjectLists.listOf(PortfolioPages.TRADES, PortfolioPages.ORDERS, PortfolioPages.OPTIONS);
    }

    @Override
    public void setTabTitle(PortfolioPages page, TabLayout.Tab tab, String totalNumOfItems) {
      // The suffix stays empty unless the count is a positive number; for example, a count of "5"
      // gives the page title followed by " (" plus the formatted badge plus ")".
      String prefix = "";
      if (PositionUtils.isPositiveNumber(totalNumOfItems)) {
        prefix = " (" + BaseUIUtil.formatBadgeCount(totalNumOfItems) + ")";
      }
      tab.setText(page.title() + prefix);
    }

    @Override
    public String getLogTag() {
      return "ImpactPortfolioContainerFragmentSubscription";
    }
  }
}
