/*
 * Builds an intent from a context and two id strings.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

public interface StringPairIntentFactory {
  Intent createStringPairIntent(Context ctx, String firstId, String secondId);
}
