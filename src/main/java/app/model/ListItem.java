/*
 * A ColumnItem that adds nothing of its own; OrderRow extends it.
 */
package app.model;

public abstract class ListItem extends ColumnItem {

}
