/*
 * Lets a component report and change whether it is selected.
 */
package atws.shared.ui.table;

public interface Selectable {
    void setSelected(boolean selected);

    boolean isSelected();
}
