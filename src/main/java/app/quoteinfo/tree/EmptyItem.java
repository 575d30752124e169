/*
 * Leaf result row with no children and view type 5, which the adapter draws as the header.
 */
package app.quoteinfo.tree;

import java.util.List;

public class EmptyItem implements SearchResultItem {
  @Override
  public List getChildren() {
    return null;
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override public int getType() {
    return 5;
  }
}
