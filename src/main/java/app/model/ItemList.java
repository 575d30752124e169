/*
 * Holds rows in a PipeVector. getRow goes through getItemAt, which casts each element to
 * ColumnItem, so storing any other type makes them throw ClassCastException.
 */
package app.model;

import utils.PipeVector;

public class ItemList extends PipeVector {

    public ItemList() {
        this(0);
    }

    public ItemList(int initialCapacity) {
        super(initialCapacity);
    }

    public void addItems(ItemList items) {
        addAll(items);
    }

    public ColumnItem getRow(int index) {
        return getItemAt(index);
    }

    public ColumnItem getItemAt(int index) {
        return (ColumnItem) elementAt(index);
    }
}
