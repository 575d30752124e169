/*
 * Starts an activity from a caller, either by class or chosen by a Filter2, passing an
 * ActivityHandler along.
 */
package app.nav;

import android.app.Activity;

import atws.shared.activity.base.ActivityHandler;
import utils.Filter2;

public interface ActivityLauncher {
  void launchActivity(final Activity activity, final Class clazz, final ActivityHandler handler);

  void launchWithCallback(Activity activity, Filter2 filter, final ActivityHandler handler);

  /**
   * Only forwards to launchActivity.
   */
  default void open(Activity activity, Class clazz, ActivityHandler handler) {
    launchActivity(activity, clazz, handler);
  }
}
