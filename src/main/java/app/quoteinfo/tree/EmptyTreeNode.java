/*
 * Childless search-result item that always reports type code 6, zero children and a null child
 * list.
 */
package app.quoteinfo.tree;

import java.util.List;

public class EmptyTreeNode implements SearchResultItem {

    @Override
    public List getChildren() {
        return null;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
