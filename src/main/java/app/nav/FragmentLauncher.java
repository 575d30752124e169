/*
 * Shows a message dialog in a fragment activity, identified by a tag.
 */
package app.nav;

import androidx.fragment.app.FragmentActivity;

public interface FragmentLauncher {
  void showMessageDialog(FragmentActivity activity, String tag);
}
