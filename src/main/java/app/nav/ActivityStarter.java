package app.nav;

import android.app.Activity;

public interface ActivityStarter {
  /**
   * Starts a screen chosen by name from the given activity.
   */
  void startActivityWithName(Activity activity, String name);

  /** Opens the option exercise screen for the contract given by its conidEx. */
  default void openOptionExercise(Activity activity, String conidEx) {
    startActivityWithName(activity, conidEx);
  }
}
