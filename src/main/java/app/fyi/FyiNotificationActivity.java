/*
 * Android host activity for a notification fragment. It forwards the extras of each new intent to
 * its main fragment and lets that fragment handle finishing. When no main fragment exists,
 * finishing falls back to a redirect.
 */
package app.fyi;

import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentHostActivity;
import atws.activity.fyi.BaseNotificationFragment;
import atws.shared.activity.configmenu.ConfigMenuSupport;

public abstract class FyiNotificationActivity extends FragmentHostActivity implements ConfigMenuSupport {

  @Override
  public void onNewIntentHook(Intent intent) {
    // The main fragment must be a BaseNotificationFragment, or this cast throws
    // ClassCastException.
    BaseNotificationFragment f = (BaseNotificationFragment) getMainFragment();
    if (f != null) {
      f.forwardArguments(intent.getExtras());
    } 
  }

  @Override
  public boolean isThemeable() {
    return true;
  }

  @Override
  public boolean isMaxWidthDisabled() {
    return true;
  }

  @Override
  public void onMenuShown() {
  }

  @Override
  public void onRefreshRequested() {
    BaseActivity.refreshToolbarIcons(this);
  }

  @Override
  public void onFinishHook() {
    BaseNotificationFragment f = (BaseNotificationFragment) getMainFragment();
    if (f != null) {
      f.onFinishHook();
    } else {
      BaseNotificationFragment.redirectFyiIntent(this);
    }
  }
}
