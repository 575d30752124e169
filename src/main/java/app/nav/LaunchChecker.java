/*
 * Gives a status code for a key and tells whether something is available in a context.
 */
package app.nav;

import android.content.Context;

public interface LaunchChecker {
  int getStatusCode(String key, Context ctx);

  boolean isAvailable(Context ctx);
}
