/*
 * Pairs a tag string with a factory that creates its Fragment.
 */
package fragment.tabs;

import androidx.fragment.app.Fragment;

public interface TaggedFragment
{
  String getTag();

  Fragment createFragment();
}
