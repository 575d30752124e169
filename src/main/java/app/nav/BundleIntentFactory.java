/*
 * Builds intents from a context and a Bundle of arguments, in two forms.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface BundleIntentFactory {
  Intent createBundleIntent(Context ctx, Bundle args);

  Intent createBundledIntent(Context ctx, Bundle args);
}
