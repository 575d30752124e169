/*
 * Hosts the transaction-receipt fragment in a full-width, single-pane screen whose toolbar back
 * button closes the activity and whose title is the transaction-status string. The fragment
 * receives the launching intent's extras as its arguments.
 */
package atws.activity.carbonoffsets;

import resources.StringResources;

import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.ui.TwsToolbar;

public final class ImpactCarbonTransactionReceiptActivity extends atws.activity.base.FragmentHostActivity {

  @Override
  public boolean isMaxWidthDisabled() {
    return false;
  }

  @Override
  public boolean isSplitLayoutEnabled() {
    return false;
  }

  @Override
  public boolean isImpactApp() {
    return false;
  }

  /**
   * The base content is created first so that the toolbar exists. Each toolbar step is skipped
   * when the toolbar or its navigation view is null.
   */
  @Override
  public void onCreateContent(Bundle savedInstanceState) {
    super.onCreateContent(savedInstanceState);
    final TwsToolbar toolbar = getToolbar();
    if (toolbar != null) {
      final View navItem = toolbar.getNavigationView();
      if (navItem != null) {
        navItem.setOnClickListener(view -> {
          closeActivity(this, view);
        });
      }
    }
    final TwsToolbar toolbar2 = getToolbar();
    if (toolbar2 != null) {
      toolbar2.setTitleText(StringResources.f(R.string.TRANSACTION_STATUS));
    }

  }

  /**
   * Takes the activity explicitly so the toolbar click listener can call it; the clicked view is
   * not used.
   */
  public static final void closeActivity(final ImpactCarbonTransactionReceiptActivity impactCarbonTransactionReceiptActivity, final View it) {
    impactCarbonTransactionReceiptActivity.finish();
  }

  /**
   * The intent extras are passed through unchanged, so the fragment sees whatever the caller put
   * on the intent.
   */
  @Override
  public ImpactCarbonTransactionReceiptFragment createMainFragment() {
    ImpactCarbonTransactionReceiptFragment mainFragment = new ImpactCarbonTransactionReceiptFragment();
    mainFragment.setArguments(getIntent().getExtras());
    return mainFragment;
  }

  @Override
  public boolean isThemeable() {
    return true;
  }

  @Override
  public String getSubscriptionName() {
    return "ImpactCarbonTransactionReceiptActivity";
  }

  @Override
  public int getHeaderLayoutRes() {
    return R.layout.window_title_nofyi_privacy_back;
  }
}
