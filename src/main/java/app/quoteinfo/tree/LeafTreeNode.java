/*
 * Childless search-result item holding a text string, with a type code that depends on the
 * selectable flag.
 */
package app.quoteinfo.tree;

import java.util.List;

public class LeafTreeNode implements SearchResultItem {

    public final String text;
    public final boolean selectable;

    public LeafTreeNode(String text, boolean selectable) {
        this.text = text;
        this.selectable = selectable;
    }

    @Override
    public List getChildren() {
        return null;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getType() {
        // Selectable leaves report 4 and others 3; getChildren returns null rather than an empty
        // list, so iterating it without a null check fails.
        return selectable ? 4 : 3;
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
