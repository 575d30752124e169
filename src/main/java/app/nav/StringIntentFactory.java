/*
 * Builds an intent from a context and one string.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

public interface StringIntentFactory {
  Intent createStringIntent(Context ctx, String text);
}
