/*
 * Selectable placeholder row built with null base arguments, holding no data.
 */
package jaltavio;

public class EmptyOrderRow extends LiveOrderRow {

    public EmptyOrderRow() {
        super(null, null);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
