/*
 * Builds an intent from a context alone.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

public interface SimpleIntentFactory {
  Intent createSimpleIntent(Context ctx);
}
