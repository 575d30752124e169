/*
 * Hosts the contract details screen, picking the Global Trader or Impact fragment by app type and
 * giving it the intent extras. Toolbar views, privacy toggles and back handling are all delegated
 * to that main fragment, so these methods assume createMainFragment has run. Each refreshContent
 * attaches page view tracking to the fragment's header views.
 */
package atws.impact.contractdetails3;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.global.contractdetails3.GTContractDetailsFragment;
import atws.shared.util.RecordUiUtils;

import control.AppType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that hosts contract details fragment.
 */
public class ContractDetailsActivity3 extends FragmentHostActivity {
  @Override
  public ContractDetailsFragment createMainFragment() {
    ContractDetailsFragment fragment;
    // Both branches yield a ContractDetailsFragment subtype, so the casts in the methods below
    // hold in either app type.
    if (AppType.globalTrader()) {
      fragment = new GTContractDetailsFragment();
    } else {
      fragment = new ImpactContractDetailsFragment();
    }
    fragment.setArguments(getIntent().getExtras());
    return fragment;
  }

  @Override
  public void onCreateContent(Bundle savedInstanceState) {
    // The header is disabled before the base class builds the content, so that build already runs
    // without it.
    disableHeader();
    super.onCreateContent(savedInstanceState);
  }

  @Override
  public boolean shouldInsertFragments() {
    return false;
  }

  @Override
  public boolean isMaxWidthDisabled() {
    return true;
  }

  @Override
  public boolean isSplitLayoutEnabled() {
    return false;
  }

  @Override
  public boolean isThemeable() {
    return true;
  }

  @Override
  public boolean supportsTooltips() {
    return true;
  }

  public final void onPageViewClicked(View v) {
    // Records a page view under the fixed toolbar title "Quote2", not the contract label.
    getPageViewTracker().trackPageView(getToolbarTitle());
  }

  @Override
  public String getTitleText() {
    return RecordUiUtils.getContractDetailsLabel(getIntent());
  }

  @Override
  public List getExtraToolbars() {
    ContractDetailsFragment fragment = (ContractDetailsFragment) getMainFragment();
    // With no main fragment yet there are no header views, and an empty list keeps
    // refreshContent's loop safe.
    return fragment != null ? fragment.getHeaderViews() : new ArrayList<>();
  }

  @Override
  public String getToolbarTitle() {
    return "Quote2";
  }

  @Override
  public void togglePrivacyMode() {
    ((ContractDetailsFragment) getMainFragment()).togglePrivacyForSections(this);
  }

  @Override
  public void refreshContent() {
    super.refreshContent();
    // Listeners are set after the base refresh so that each header view present at that point
    // tracks page views on click.
    Iterator iterator = getExtraToolbars().iterator();
    while (iterator.hasNext()) {
      ((View) iterator.next()).setOnClickListener(this::onPageViewClicked);
    }
  }

  @Override
  public void onBackPressed() {
    // While the fragment's panel is visible the back press is consumed and the activity stays
    // open.
    if (!((ContractDetailsFragment) getMainFragment()).isPanelVisible()) {
      super.onBackPressed();
    }
  }

  @Override
  public void updatePrivacyViews(boolean isPrivacyEnabled) {
    ((ContractDetailsFragment) getMainFragment()).setupPrivacyToggles(isPrivacyEnabled, this);
  }


  @Override
  public String loggerName() {
    return "ContractDetailsActivity3";
  }

  @Override
  public boolean isImpactApp() {
    return false;
  }
}
