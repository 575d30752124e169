/*
 * setSelectedIndex stores its argument, and getMaxIndex returns that same stored value.
 */
package atws.shared.ui.component;

public abstract class BaseIndexHolder implements ItemSource {
    public int value = 0;

    @Override
    public int getMaxIndex() {
        return value;
    }

    @Override
    public void setSelectedIndex(int i) {
        value = i;
    }
}
