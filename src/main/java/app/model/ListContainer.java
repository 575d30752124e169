/*
 * Abstract supplier of the ItemList that ListModel reads its rows from.
 */
package app.model;

public abstract class ListContainer {

    public abstract ItemList getList();
}
