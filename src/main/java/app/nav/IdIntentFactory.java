/*
 * Builds intents from a conId with a symbol and a list-clearing flag, or from an int id alone.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

public interface IdIntentFactory {
  Intent createIntentWithTitle(Context ctx, int conId, String symbol, boolean clearList);

  Intent createIntentById(Context ctx, int id);
}
