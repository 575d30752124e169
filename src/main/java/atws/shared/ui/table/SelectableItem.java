/*
 * An item that reports whether it can be selected, whether it is selected, and can select or
 * deselect itself.
 */
package atws.shared.ui.table;

public interface SelectableItem {
    boolean canSelect();

    boolean isSelected();

    void select();

    void deselect();
}
