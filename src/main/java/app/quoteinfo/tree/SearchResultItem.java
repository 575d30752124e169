/*
 * A tree-adapter item that also names the view type that draws it.
 */
package app.quoteinfo.tree;

import atws.shared.ui.TreeAdapter;

public interface SearchResultItem extends TreeAdapter.Item {
  int getType();
}
