/*
 * Builds an intent from a context and three strings.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

public interface ParamIntentFactory {
  Intent createParamIntent(Context ctx, String firstArg, String secondArg, String thirdArg);
}
