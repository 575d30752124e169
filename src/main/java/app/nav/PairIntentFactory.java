/*
 * Builds an intent from two strings, or opens the same kind of screen directly from an activity.
 */
package app.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PairIntentFactory {
  Intent createPairIntent(Context ctx, String firstArg, String secondArg);

  void openPair(Activity activity, String firstArg, String secondArg);
}
