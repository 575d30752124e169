/*
 * Builds an intent from a context and two strings.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

public interface TwoStringIntentFactory {
  Intent createTwoStringIntent(Context ctx, String firstArg, String secondArg);
}
