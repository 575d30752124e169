/*
 * Opens a screen chosen by an int tab type from a context.
 */
package app.nav;

import android.content.Context;

public interface IntRouter {
  void openById(Context activity, int tabType);
}
