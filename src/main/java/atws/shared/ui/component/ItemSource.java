/*
 * Contract for an index-based source of display strings with a selectable index.
 */
package atws.shared.ui.component;

public interface ItemSource {

    int getMinIndex();

    int getMaxIndex();

    int getSize();

    void setSelectedIndex(int idx);

    String getItem(int i);
}
