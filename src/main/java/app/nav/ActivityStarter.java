package app.nav;

import android.app.Activity;

public interface ActivityStarter {
  /**
   * Starts a screen chosen by name from the given activity.
   */
  void startActivityWithName(Activity activity, String name);
}
