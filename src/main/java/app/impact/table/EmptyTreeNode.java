/*
 * Leaf search-result item with no children. It reports type code 5 and holds an expandable flag
 * fixed at construction.
 */
package app.impact.table;

import app.quoteinfo.tree.SearchResultItem;

import java.util.List;

public final class EmptyTreeNode implements SearchResultItem {
   public final boolean expandable;

   public EmptyTreeNode(boolean expandable) {
      this.expandable = expandable;
   }

   @Override
   public List getChildren() {
      // Returns null rather than an empty list while getChildCount reports 0, so callers must
      // check for null before iterating.
      return null;
   }

   public final boolean getExpandable() {
      return this.expandable;
   }

   @Override
   public int getChildCount() {
      return 0;
   }

   @Override
   public int getType() {
      return 5;
   }
}
