/*
 * Hosts the scanners library fragment in a transparent web-driven activity. Its search action
 * opens contract selection and reports back under SCANNERS_EDIT, which the fragment turns into its
 * auto-open setting.
 */
package atws.activity.ccpcloud;

import android.content.Intent;
import android.view.View;

import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.SelectContractIntents;

public class ScannersWebAppActivity extends WatchlistLibraryWebAppActivity<ScannersLibraryWebAppFragment> {

  @Override
  public ScannersLibraryWebAppFragment createMainFragment() {
    ScannersLibraryWebAppFragment mainFragment = new ScannersLibraryWebAppFragment();
    mainFragment.setArguments(getIntent().getExtras());
    return mainFragment;
  }

  @Override
  public boolean isTransparent() {
    return true;
  }

  /**
   * The clicked view is ignored; the outcome returns through the activity-result callback.
   */
  public final void onSearchClicked(View it) {
    Intent intent = SelectContractIntents.createBaseIntent(this);
    startActivityForResult(intent, ActivityRequestCodes.SCANNERS_EDIT);
  }

  @Override
  public View.OnClickListener createSearchClickListener() {
    return this::onSearchClicked;
  }

}
